/*
 * Plays a timed script against a scene's variables, running only when each precondition variable
 * holds its required value. It first plays the optional before-scripts one after another, each
 * scaled in time, and then fires at-points in time order. Each at-point can assign variables,
 * start a nested script, move a view toward the next point's view, and set a sequence position.
 * Callers use prepareToPlay followed by repeated stepCurrent calls, or use jumpCurrent to seek,
 * and every one of these calls that runs reports to the scene through currentStateChanged. The
 * script finishes and applies its own assignments only when time has reached the last point and no
 * point is still running.
 */
package com.brivorio.master.runtime;

public final class ScriptRuntime {
	public String id;
	public String[] pre, assign;
	public ScriptRuntime[] beforeScript;
	public float[] beforeDuration;
	public float[] atT; // times of the points at which commands run
	public int[] atNextIdx; // index of the next point to interpolate towards (not greater than its own index if there is none)
	public SequenceRuntime[] atSequence;
	public float[] atSequenceP;
	public String[] atSequenceID;
	public ScriptRuntime[] atScript;
	public ViewRuntime[] atView;
	public String[][] atAssign;
	public float currentTime = 0f;

	private SceneRuntime scene;
	/**
	 * Number of at-points, taken from atT's length; every per-point array is indexed from 0 to
	 * atCount-1.
	 */
	private int atCount;
	// control state
	private static final int STATE_INITIAL = 0, STATE_PLAYING = 1, STATE_ENDING = 2, STATE_FINISHED = 3;
	/**
	 * INITIAL while before-scripts play, PLAYING while points fire, ENDING once past endTime with
	 * points still running, FINISHED after assignments are applied.
	 */
	private int state;
	/**
	 * Index of the before-script being stepped; it persists across stepCurrent calls.
	 */
	private int beforeIndex;
	/**
	 * dt multiplier for the current before-script; a script lasting 2 with a beforeDuration of 4
	 * gives 2/4.001, about 0.5, so it plays over roughly 4 time units.
	 */
	private float timeScale;
	/**
	 * First at-point not yet started; every point below it has already fired.
	 */
	private int atIndex;
	private boolean[] atRunning;
	private boolean anyAtRunning;
	/**
	 * Time of the last at-point, or 0 if there are none; unlike getDuration it ignores nested
	 * script lengths.
	 */
	private float endTime;

	/**
	 * atT must be non-null because its length sets atCount and endTime; the other arrays are
	 * stored as given and may be null.
	 */
	public void init(String id,
			SceneRuntime scene,
			String[] pre, String[] assign,
			ScriptRuntime[] beforeScript,
			float[] beforeDuration,
			float[] atT,
			int[] atNextIdx,
			SequenceRuntime[] atSequence,
			float[] atSequenceP,
			String[] atSequenceID,
			ScriptRuntime[] atScript,
			ViewRuntime[] atView,
			String[][] atAssign)
	{
		this.id = id;
		this.scene = scene;
		this.atCount = atT.length;
		this.pre = pre;
		this.assign = assign;
		this.beforeScript = beforeScript;
		this.beforeDuration = beforeDuration;
		this.atT = atT;
		this.atNextIdx = atNextIdx;
		this.atSequence = atSequence;
		this.atSequenceP = atSequenceP;
		this.atSequenceID = atSequenceID;
		this.atScript = atScript;
		this.atView = atView;
		this.atAssign = atAssign;
		this.atRunning = new boolean[atCount];
		this.endTime = atCount==0 ? 0f : atT[atT.length-1];
	}

	// helpers
	void reset() {
		// Nested sequences are reset while they are still referenced, because the init call below
		// drops them.
		if (this.atSequence!=null) {
			for(int i=0;i<this.atSequence.length;i++)
				if (this.atSequence[i]!=null)
					this.atSequence[i].reset();
		}
		// An empty atT leaves atCount and endTime at 0.
		this.init("", null, null, null, null, null, new float[0], null, null, null, null, null, null, (String[][]) null);
	}

	/**
	 * Seeks by replaying from the start: variables are reset, before-scripts jump to their ends,
	 * and every point with a time up to the target runs in seek mode. It returns false only when
	 * preconditions fail.
	 */
	public boolean jumpCurrent(float time) {
		boolean stop;
		if (!this.testPreconditions())
			return false;
		this.scene.resetVariables(this);
		if (time<0f)
			time = 0f;
		// clear "at point running" flags
		this.clearAtFlags();
		// seek explicitly in the before-scripts
		if (this.beforeScript!=null)
			for(int i=0;i<this.beforeScript.length;i++)
				this.beforeScript[i].jumpCurrent(this.beforeScript[i].getDuration());
		// run or start all at-points in order
		for(atIndex=0;atIndex<atCount && atT[atIndex]<=time;atIndex++)
			this.runAtPoint(atIndex,0f,time,true);
		// if we will finish at this time...
		stop = time >= this.endTime;
		// If a nested script or a view interpolation is still running, ENDING lets later
		// stepCurrent calls keep advancing it.
		if (stop) {
			if (this.anyAtRunning)
				this.state = STATE_ENDING;
			else {
				this.setAssignments();
				this.state = STATE_FINISHED;
			}
		} else
			this.state = STATE_PLAYING;
		currentTime = time;
		scene.currentStateChanged(this);
		return true;
	}

	public void jumpToEnd() {
		float dur = this.getDuration();
		this.jumpCurrent(dur);
	}

	/**
	 * Leaves beforeIndex at the first before-script whose preconditions hold, already prepared, or
	 * at the array length if none qualify.
	 */
	public boolean prepareToPlay() {
		if (!this.testPreconditions())
			return false;
		this.scene.resetVariables(this);

		// initialize state
		this.currentTime = 0f;
		this.state = STATE_INITIAL;
		// also clear "at-point running" flags
		this.clearAtFlags();
		// prepare the first playable before-script
		if (this.beforeScript!=null) {
			for(this.beforeIndex=0;this.beforeIndex<this.beforeScript.length;this.beforeIndex++) {
				ScriptRuntime ticker = this.beforeScript[this.beforeIndex];
				this.timeScale = 1f;
				if (this.beforeDuration[this.beforeIndex]>=0f)
					this.timeScale = ticker.getDuration()/(0.001f+this.beforeDuration[this.beforeIndex]);
				if (ticker.prepareToPlay())
					// found one whose preconditions hold; it is stepped later
					break;
			}
		}

		scene.currentStateChanged(this);
		return true;
	}
	/**
	 * Returns true once finished. In INITIAL it only advances before-scripts, and it returns false
	 * while one is still running.
	 */
	public boolean stepCurrent(float dt) {
		boolean stop = false;

		if (this.state==STATE_FINISHED)
			return true;

		if (this.state==STATE_INITIAL) {
			if (this.beforeScript!=null) {
				boolean preparing = false; // the current script was already prepared; later ones need preparing
				for(;this.beforeIndex<this.beforeScript.length;this.beforeIndex++) {
					ScriptRuntime ticker = this.beforeScript[this.beforeIndex];
					if (preparing) {
						this.timeScale = 1f;
						if (this.beforeDuration[this.beforeIndex]>=0f)
							this.timeScale = ticker.getDuration()/(0.001f+this.beforeDuration[this.beforeIndex]);
						if (!ticker.prepareToPlay())
							// preconditions failed, skip this script
							continue;
					}
					// move forward one "script"
					if (!ticker.stepCurrent(dt * this.timeScale)) {
						// still running, so stop here for this step
						return false;
					}
					// After one before-script finishes, each later one must be prepared before it
					// is stepped.
					preparing = true;
				}
			}
			// Playing starts at time 0, so the dt of the step that ended the before-scripts is not
			// added.
			this.clearAtFlags();
			this.state = STATE_PLAYING;
			this.currentTime = 0f;
			this.atIndex = 0;
		} else
			this.currentTime += dt;
		// continue running at-points that started before
		if (this.anyAtRunning) {
			// Cleared here so that runAtPoint sets it again for points that are still running.
			this.anyAtRunning = false;
			for(int i=0;i<this.atIndex;i++)
				if (this.atRunning[i])
					this.runAtPoint(i,dt,this.currentTime,false);
		}
		// if playing, run or start new at-points in order
		if (this.state == STATE_PLAYING) {
			for(;this.atIndex<atCount && atT[this.atIndex]<=this.currentTime;this.atIndex++)
				this.runAtPoint(this.atIndex,0f,this.currentTime,false);
		}
		// Finishing requires both reaching endTime and having no running points.
		if (this.currentTime >= this.endTime) {
			if (!this.anyAtRunning) {
				this.setAssignments();
				this.state = STATE_FINISHED;
				stop = true;
			} else
				this.state = STATE_ENDING;
		}
		scene.currentStateChanged(this);
		return stop;
	}


	/**
	 * pre holds name and value pairs; a trailing unpaired entry is skipped.
	 */
	public boolean testPreconditions() {
		if (this.pre!=null) {
			for(int i=1;i<this.pre.length;i+=2)
				if (!this.scene.getVariable(this.pre[i-1]).equals(this.pre[i]))
					return false;
		}
		return true;
	}
	/**
	 * Uses the same pair layout as pre and is applied only when the script finishes.
	 */
	public void setAssignments() {
		if (this.assign!=null) {
			for(int i=1;i<this.assign.length;i+=2) {
				this.scene.setVariable(this.assign[i-1],this.assign[i]);
			}
		}
	}

	/**
	 * Gives the same value that init stores in endTime.
	 */
	private float lastAtTime() {
		if (this.atT.length == 0)
			return 0f;
		else
			return this.atT[this.atT.length-1];
	}
	/**
	 * Guards against recursion when nested scripts refer back to this one; a re-entered call
	 * returns endTime alone.
	 */
	private boolean computingDuration = false;
	public float getDuration() {
		float dur = this.endTime;
		if (!this.computingDuration && this.atScript!=null)
			try {
				this.computingDuration = true;
				for(int t=0;t<this.atCount;t++) {
					if (this.atScript[t]!=null) {
						// For example, a point at 3 with a nested script lasting 2 gives a
						// duration of 5.
						float sd = this.atScript[t].getDuration() + this.atT[t];
						if (sd>dur)
							dur = sd;
					}
				}
			} finally {
				this.computingDuration = false;
			}
		return dur;
	}

	private final void clearAtFlags() {
		for(int i=0;i<this.atCount;)
			this.atRunning[i++] = false;
		this.anyAtRunning = false;
	}

	/**
	 * dt of 0 means the point is starting, so its assignments run and its nested script is
	 * prepared; the last flag means seeking. It returns and records whether the point is still
	 * running.
	 */
	private boolean runAtPoint(int t,float dt,float time,boolean viewIs01ForAware) {
		boolean stillRunning = false;
		float atT = this.atT[t], tmax = 0f, t01 = 0f;
		int n;
		float v = time - atT;
		// run at init
		if (dt==0f && this.atAssign!=null && this.atAssign[t]!=null) {
			String[] assign = this.atAssign[t];
			for(int i=1;i<assign.length;i+=2)
				this.scene.setVariable(assign[i-1],assign[i]);
		}
		// run scr part
		if (this.atScript!=null) {
			ScriptRuntime st = this.atScript[t];
			if (st!=null) {
				// a script at this point keeps the point running
				stillRunning = true;
				if (viewIs01ForAware)
					st.jumpCurrent(time-atT);
				else
				if (dt==0f)
					st.prepareToPlay();
				else
				if (st.stepCurrent(dt))
					// the script has finished
					stillRunning = false;
			}
		}
		// run view part
		if ((n=this.atNextIdx[t])>t) {
			tmax = this.atT[n] - atT;
			t01 = 1f;
		}
		if (tmax>0f) {
			// For example, a point at 2, the next at 6, and time 3 give v=1, tmax=4, t01=0.25.
			t01 = v/tmax;
			if (t01>1f)
				t01 = 1f;
		}
		if (n>t && t01<1f)
			// as long as the view part isn't finished, it's still running
			stillRunning = true;
		ViewRuntime v0,v1;
		if (this.atView!=null) {
			v0 = this.atView[t];
			if (v0!=null) {
				v1 = n>t ? this.atView[n] : null;
				if (v1==null || t01<=0f)
					v0.setCurrent();
				else
				if (t01>=1f)
					v1.setCurrent();
				else {
					// A new interpolated view is built on every call.
					ViewRuntime lerp = new ViewRuntime();
					lerp.setScene(this.scene);
					lerp.setInterpolated(v0,v1,t01).setCurrent();
				}
			}
		}
		// run seq part
		if (this.atSequence!=null) {
			SequenceRuntime seq = this.atSequence[t];
			float seqp = this.atSequenceP==null?0f:this.atSequenceP[t];
			String seqID = this.atSequenceID==null?null:this.atSequenceID[t];
			if (seq!=null) {
				if (seqID!=null)
					seq.setCurrentID(seqID);
				else {
					// The position is linear between the two points: seqp 0, next 10 and t01 0.25
					// give 2.5.
					float nextseqp = n>t && this.atSequenceP!=null ? this.atSequenceP[n] : seqp;
					seq.setCurrentP(seqp + t01 * (nextseqp - seqp));
				}
			}
		}
		// anyAtRunning is only ever set to true here; callers clear it before a pass.
		if (stillRunning) {
			this.anyAtRunning = true;
			this.atRunning[t] = true;
			return true;
		} else {
			this.atRunning[t] = false;
			return false;
		}
	}
}
