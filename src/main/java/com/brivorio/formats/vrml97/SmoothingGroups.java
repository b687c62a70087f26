package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;
import com.brivorio.compress.IntPairLongMap;
import com.brivorio.compress.KeyIterator;
import com.brivorio.compress.LongHashMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/**
* Makes or approximates smoothing groups when possible
*/
public class SmoothingGroups {

	private boolean debug = false;

	// tells whether print cases when smoothingGroups can not be generated
	private boolean traceFailures = false;

	private boolean printTiming = false;

	/**
	*PREWELD ================== Setting this flag true yields:
	* (1) coordinate welding of coinciding points
	* (2) counting of the triangles degraded on welding
	* Be aware that welding does not allow to keep
	* single vertex assigned to discontinuous faces
	*
	* If this flag is false, VertexWelder does not get involved
	*/
	public boolean PREWELD = true;

	/** the flag describing where a strategy for PreWelding approach:
	* (true)  triangulated version with coordinates-based connectivity calculation or
	* (false) spontaneous connectivity matrix with direct smoothing groups
	*/
	private boolean useVertexMapping = true;

	private FaceGroup faceGroups[];
	private float vertices[];


	// number of faces to be processed (without faces with smoothingGroups specified)
	private int faceCount;
	private int smoothingGroups[] = null;
	private boolean assigned[];

	/**
	* Faces having both smooth and dividing edges
	* (or every face with neighbors when built from a connectivity matrix).
	* These faces are processed first.
	*/
	private boolean irregular[];

	/**
	* The connectivity matrix. mapping of each face into its neighbors.
	* Entries are neighbor index + 1. A negative entry means a neighbor over a dividing edge;
	* such faces must not share any smoothing group bits.
	*/
	private IntList connectivity[];
	private long[] sortKeys;

	private IntList queue = new IntList(1024);

	private boolean unused = false;

	private boolean missingNormals = false;
	private int[] faceIndices;
	private int[] normalIndices;

	private int computedGroups[] = null;

	private boolean skipSmoothing = false;
	private boolean submeshConnected = false;

	private boolean checkConsistency = true;

	private IntPairLongMap cachedData;

	private int weldMap[];
	private boolean welded;
	private int degradedCount; // degraded triangles counter
	private String meshName;
	private boolean fromConnectivity = false;


	public SmoothingGroups(String name, FaceGroup faceGroups[],float xyz[],
							boolean cad, boolean PREWELD) throws IOException {

		meshName = name;

		this.vertices = xyz;

		this.faceGroups = faceGroups;
		this.PREWELD = PREWELD;

		faceCount = 0;

		// FIND FACES WITHOUT SMOOTHINGGROUPS
		// generate SmoothingGroups only when
		// smoothingGroups field is not specified
		for (int i=0; i<faceGroups.length; i++){
			FaceGroup fg = faceGroups[i];
			// Groups with predefined smoothingGroups are left out of every per-face array. Face
			// positions count only the remaining groups, in group order.
			if(fg.smoothingGroups == null)
				faceCount += fg.faceCount;
		}

		if(debug) System.out.println("nFaces="+faceCount);


		if(faceCount>0 && PREWELD){
			VertexWelder vertexWelder = new VertexWelder(xyz);
			// Vertices are put in index order, so each vertex maps to the lowest index in its
			// cell.
			for(int i=0,n=xyz.length/3; i<n; i++)
				vertexWelder.putVertex(i,xyz[3*i],xyz[3*i+1],xyz[3*i+2]);
			weldMap = vertexWelder.getMap();
			welded = vertexWelder.getWeldedCount()>0;
			if(debug) System.out.println("\nweldedCount="+vertexWelder.getWeldedCount());
		}

		normalIndices = new int[4*faceCount];
		faceIndices = new int[3*faceCount];


		int ind = 0;
		for (int i=0; i<faceGroups.length; i++){
			FaceGroup fg = faceGroups[i];
			if(fg.smoothingGroups != null) continue;

			// missingNormals is never reset, so once one group lacks normals, no normal indices
			// are copied for any later group.
			if( fg.normals == null || fg.normIndex==null
				|| fg.normIndex.length == 0)
				missingNormals = true;


			for(int j=0;j<fg.faceCount;j++){
				for(int k=0; k<3; k++){
					// Face records hold 4 ints and only the first 3 are copied. faceIndices is
					// packed 3 per face, while normalIndices keeps the stride of 4.
					faceIndices[3*ind+k] = fg.faces[4*j+k];

					if(!missingNormals)
						normalIndices[4*ind+k] = fg.normIndex[4*j+k];
				}
				ind++;
			}

		}

		if(skipSmoothing) return;

		// Smoothing is computed from geometry for CAD input or when normals are absent, and
		// otherwise derived from the normal indices.
		boolean computing = cad||missingNormals;

		// present CAD algorithm as arbitrary smoothing groups
		if(!useVertexMapping && computing) {
			SubmeshConnectivity submeshConnectivity = new SubmeshConnectivity(faceIndices,xyz);
			computedGroups = submeshConnectivity.getSmoothingGroups();
		}


		int[] computed = null;
		if(useVertexMapping && computing){
			// The unwelded indices are kept so the builder receives both the original and the
			// welded indices.
			computed = new int[faceIndices.length];
			System.arraycopy(faceIndices,0,computed,0,faceIndices.length);
		}
		if(computing) submeshConnected = true;
		if(PREWELD && welded){
			for(int i=0;i<faceCount;i++){

				if(debug && (faceIndices[3*i]==faceIndices[3*i+1] || faceIndices[3*i+1]==faceIndices[3*i+2]
							|| faceIndices[3*i]==faceIndices[3*i+2]))
					System.out.println("/nTriangle degraded before welding "
									+ faceIndices[3*i] +  " " + faceIndices[3*i+1] + " " + faceIndices[3*i+2]);

				// Each vertex is replaced by its weld representative. A triangle that ends up with
				// two equal corners is counted as degraded but stays in the list.
				for(int v=0;v<3;v++)
					faceIndices[3*i+v] = weldMap[faceIndices[3*i+v]];

				if(faceIndices[3*i]==faceIndices[3*i+1] || faceIndices[3*i+1]==faceIndices[3*i+2]
							|| faceIndices[3*i]==faceIndices[3*i+2]){

					degradedCount++;
					if(debug)
						System.out.println("Triangle degraded on welding "
										+ faceIndices[3*i] +  " " + faceIndices[3*i+1] + " " + faceIndices[3*i+2]);
				}

			}
			// welded: connectivity is built from the original and the welded indices
			if(computing) submeshConnected = false;

		}


		if(useVertexMapping && computing) {

			// not welded: the whole mesh falls back to a single smoothing group
			if(submeshConnected) return;

			SmoothingGroupBuilder smgr = new SmoothingGroupBuilder(computed, faceIndices);
			connectivity = smgr.build();
		}


		if( !computing ) {

			SmoothingGroupBuilder smgr = new SmoothingGroupBuilder(faceCount,
														faceGroups,xyz);
			connectivity = smgr.build(faceIndices,normalIndices);
		}

	}



	public SmoothingGroups(int ord,int[] faces,float xyz[],double creaseAngle) {
		// ord is the number of ints per face in faces.
		faceCount = faces.length/ord;

		SmoothingGroupBuilder smgr = new SmoothingGroupBuilder(ord,faces,xyz,
						creaseAngle);
		connectivity = smgr.build();
	}


	/** Instantiate an object from connectivity matrix.
	* Faces without neighbors get smoothing group 1.
	*/
	public SmoothingGroups(IntList[] connectivity) throws IOException {
		// Every face with neighbors becomes a seed in getSmoothingGroups, and faces without
		// neighbors get group 1.
		this.connectivity = connectivity;
		faceCount = connectivity.length;
		fromConnectivity = true;
	}

	/** Get connectivity matrix
	*/
	public IntList[] getConnectivityMatrix() {
		return connectivity;
	}

	public boolean hasBeenWelded() {
		return welded;
	}

	public int getDegradedCount() {
		return degradedCount;
	}

	public int[] getWeldedFaces() {
		return faceIndices;
	}

    /**
     * Writes the welded face indices back into the face groups
     * and returns the smoothing groups, if any
     */
	public int[] replaceGroupFaces() {
		if(debug)
			System.out.println("replaceGroupfaces called");

		int face=0, degraded=0, n=0;
		for (int i=0; i<faceGroups.length; i++) {
			FaceGroup fg = faceGroups[i];
			if(fg.smoothingGroups != null) continue;
			n = 0;

			for(int j=0; j<fg.faceCount;j++){

				// The welded indices are written into the first 3 slots of each 4-int record, and
				// the fourth slot is left as is.
				for(int k=0; k<3; k++)
					fg.faces[4*n+k] = faceIndices[3*face+k];

				if(face!=degraded){
					if(smoothingGroups!=null) smoothingGroups[degraded]=smoothingGroups[face];
					if(computedGroups!=null) computedGroups[degraded] = computedGroups[face];
				}

				face++;
				n++;
				degraded++;
			}

			if(fg.faceCount != n){
				int[] newface = new int[4*n];
				System.arraycopy(fg.faces,0,newface,0,newface.length);
				fg.faces=newface;
				if(debug)
					System.out.println("replaceGroupfaces replaced ");
			}

			fg.faceCount = n;
		}

		if(degraded != face){
			if(debug)
				System.out.println((face-degraded) +" degraded triangles eliminated");
			if(smoothingGroups!=null){
				int[] newSmgr = new int[degraded];
				System.arraycopy(smoothingGroups,0,newSmgr,0,degraded);
				smoothingGroups = newSmgr;
			}
			if(computedGroups!=null) {
				int[] newSmgr = new int[degraded];
				System.arraycopy(computedGroups,0,newSmgr,0,degraded);
				computedGroups = newSmgr;
			}

		}

		faceCount = degraded;

		// smoothingGroups is returned before computedGroups, and null when neither exists.
		if(smoothingGroups != null)
			return smoothingGroups;
		if(computedGroups != null)
			return computedGroups;

		return null;
	}

	private boolean allSameNormal(int nverts,int ni[]) {
		for (int v=0; v<nverts; v++) {
			int k = 4*v;
			int n0 = ni[k+0];
			int n1 = ni[k+1];
			int n2 = ni[k+2];
			if (n0!=n1 || n1!=n2)
				return false;
		}
		return true;
	}

	/**
	* Computes the smoothing group bitmask of every face
	* from the connectivity matrix.
	*/

	public int[] getSmoothingGroups() {


		long startTime = System.currentTimeMillis();

		// Groups from SubmeshConnectivity take precedence over the connectivity matrix.
		if(computedGroups!=null) return computedGroups;
		smoothingGroups = new int[faceCount];

		//For CAD we just need to set one smoothing group for the entire object
		if(submeshConnected){
			// connectivity is not built in this case, so the matrix is not read.
			Arrays.fill(smoothingGroups,1);
			return smoothingGroups;
		}

		if(skipSmoothing) return smoothingGroups;


		assigned = new boolean[faceCount];
		irregular = new boolean[faceCount];


		// count irregular (with some irregular edges) faces
		// and sort by type

		// Reverse list of irregular faces.
		// First goes the most irregular.
		// The first face is chosen as a kernel
		// for smoothing groups propagation.
		sortKeys = new long[faceCount];

		int maxLength = 0;


		int irregularsCount = 0;

		int i = -1;
		for(int j=0; j< faceCount;j++){

			// count for how many edges adjacent polygons
			// are on the different sides
			int cnt = 0, tot=0;

			if( connectivity[j].length > 0) {

				if(connectivity[j].length>maxLength)
					maxLength = connectivity[j].length;

				// count dividing and smooth edges
				for(int k=0;k<connectivity[j].length;k++) {
					if(connectivity[j].element[k]<0) cnt++;
					else tot++;
				}

				// Only faces with both kinds of edges seed propagation, or every face with
				// neighbors when built from a matrix. Faces with only dividing edges, and isolated
				// faces outside the matrix case, are marked assigned and keep mask 0, which shares
				// no bit with any enemy.
				if(fromConnectivity || (cnt>0 && tot>0)){

					// The key packs the dividing-edge count above the face index. Negating it
					// makes the ascending sort put the highest count first, and for equal counts
					// the higher index first. Example: cnt 3, j 7 gives -(3<<32|7), and the loop
					// below recovers 7 from the low 32 bits.
					long data = ((long)cnt<<32) | j;
					sortKeys[irregularsCount++] = -data; // reverse sorting
					irregular[j] = true;

				}else if(cnt>0) assigned[j] = true;
			}
			else if(fromConnectivity) {
				assigned[j] = true; // isolated triangle
				smoothingGroups[j]=1; //group 1
			}
			else // isolated triangle ignoring
				assigned[j] = true;
		}



		Arrays.sort(sortKeys,0,irregularsCount);
		// After this loop sortKeys holds only face indices, with the faces that have the most
		// dividing edges first.
		for(i=0;i<irregularsCount;i++)
			sortKeys[i] = (-sortKeys[i]) & 0xffffffffL;



		if(debug)
			System.out.println("SmoothingGroups.getSmoothingGroups() irregularsCount="
					+ irregularsCount
					+ " maxLength="
					+ maxLength);

		//fast exit for CAD mesh
		if(irregularsCount==0){
			// With no seeds, faces having only friendly edges get group 1, and faces marked
			// assigned above keep 0.
			for(int j=0;j<faceCount;j++)
				if(!assigned[j]) smoothingGroups[j]=1;
			return smoothingGroups;
		}


		for(int n=0; n<irregularsCount; n++) {

			i = (int)sortKeys[n];

			if(assigned[i])
				continue;



			/// ******************************* SMOOTHING GROUPS POSTPROCESSING**********
			// get group and expand it
			queue.add(i);


			//propagate from the kernel face
			expandQueue();

			// Faces are assigned in queue order, and friendly neighbors are queued before dividing
			// ones.
			while(queue.length>0){
				i = queue.element[0];
				smoothingGroups[i] = chooseGroup(i);
				assigned[i] = true;
				queue.remove(i);

				IntList otherFaces = connectivity[i];
				int f;
				for(int ind=0;ind<otherFaces.length;ind++)
				if((f=otherFaces.element[ind]-1)>=0){
					if(irregular[f] && !assigned[f]
						&& !queue.contains(f))
						queue.add(f);
				}
				for(int ind=0;ind<otherFaces.length;ind++)
				if((f=otherFaces.element[ind]-1)<0){
					// This decodes a dividing entry. A stored -(k+1) becomes -(k+1)-1 above, and
					// -f-2 then gives k. Example: entry -6 gives f = -7, then neighbor 5.
					f=-f-2;
					if(irregular[f] && !assigned[f]
						&& !queue.contains(f))
						queue.add(f);
				}

			}
		}

		int notAssigned = Integer.MAX_VALUE;
		int nna;

		// Each unassigned face takes the union of its friendly neighbors. The pass repeats while
		// the number of zero masks keeps shrinking, so masks spread along chains of friendly-only
		// faces. Starting nna at Integer.MAX_VALUE guarantees one pass.
		do {
			nna = notAssigned;
			notAssigned = 0;
			for(i=0;i<smoothingGroups.length;i++){
				if(!assigned[i]) {
					smoothingGroups[i] = neighborMask(i);

					if(smoothingGroups[i] != 0)
						assigned[i] = true;
					else
						notAssigned++;
				}
			}
		} while(notAssigned>0 && notAssigned<nna);
		// if still some are not assigned
		if(notAssigned>0){
			// Faces with no friendly neighbor that has a group fall back to group 1.
			for(i=0;i<smoothingGroups.length;i++)
				if(!assigned[i])
					smoothingGroups[i] = 1;
		}

		// ******************* SMOOTH GROUPS OPTIMIZATION **********************

		SmoothingGroupOptimizer.optimize(smoothingGroups);

		if(checkConsistency)
			reportConsistencyErrors();

		if(debug)
			System.out.println("*********** Optimized SMOOTHING GROUPS *********************");

		if(debug) printSmoothingGroups();


		if(printTiming)
			System.out.println("Smoothing groups generation time=" +(System.currentTimeMillis() - startTime));

		return smoothingGroups;
	}


	private void expandQueue() {

		// queue grows while this loop runs, and the bound is reread each pass. All unassigned
		// irregular faces reachable from the seed over friendly edges are collected before any
		// group is chosen.
		for(int index=0;index<queue.length; index++){
			int face = queue.element[index];
			IntList otherFaces = connectivity[face];
			int f;
			for(int ind=0;ind<otherFaces.length;ind++)
			if((f=otherFaces.element[ind]-1)>=0){
				if(irregular[f] && !assigned[f]
					&& !queue.contains(f))
					queue.add(f);
			}
		}
	}


	private int chooseGroup(int face) {

		boolean splitLength = false;

		int faceSgroup =0;


		int unfriendlyMask = 0;


		// calculate unfriendly mask
		IntList ic = connectivity[face];
		for(int i=0; i<ic.length; i++) {
			int neigh = ic.element[i] - 1;
			if(neigh < 0){
				neigh = -neigh-2 ;
				if(assigned[neigh]){
					int neighborGroup = smoothingGroups[neigh];
					// mark already used smoothing group bits as unfriendly;
					unfriendlyMask |= neighborGroup;
				}
			}
		}

		// try to reuse the group of an assigned friendly neighbor
		for(int i=0; i<ic.length; i++) {
			int neigh = ic.element[i] - 1;
			if(neigh >=0){
				// A neighbor's mask is reused unchanged only if it has no enemy bit and
				// canUseGroup confirms it shares a bit with every assigned friend.
				if(assigned[neigh] &&  (smoothingGroups[neigh] & unfriendlyMask)==0){
					int neighborIntersection = smoothingGroups[neigh];
					if(canUseGroup(face,neighborIntersection))
						return neighborIntersection;
				}


			}
		}


		// resulting mask of SmoothingGroups to be used
		int gr = 0;

		clearSaved();

		// 1. Calc common group number intersection
		for(int i=0; i<ic.length; i++) {
			int neigh = ic.element[i] - 1;

			if(neigh >=0 ){
				if(!assigned[neigh])
					continue;

				// Candidate bit: the lowest bit the neighbor can take that no assigned enemy of
				// this face uses.
				int bitMask = friendlyBits(neigh);


				// this is the lowest free bit to be used
				int bitg = lowestBit(bitMask,unfriendlyMask);


				if(bitg==0){
					if(traceFailures)
						System.out.println(meshName + ": Can not find the solution"
										+ " face=" + face
										);
					if( !warnedUnresolved) {
						System.err.println("Can not resolve smoothing groups properly"
										+", shading artefacts are probable");
						warnedUnresolved = true;
					}

					// No bit fits both this face and this neighbor. The union of friendly neighbor
					// masks is used instead, and it may share bits with enemies.
					return neighborMask(face);
				}

				gr |= bitg;
				if((bitg& smoothingGroups[neigh])==0) {
					// The neighbor's mask is recorded before it is widened, so restoreState can
					// undo every change made in this call.
					saveState(neigh);
					// The chosen bit is added to the neighbor too, so the face and that neighbor
					// share it.
					smoothingGroups[neigh] |= bitg;
				}

				if(debug) System.out.print("gr =");
				if(debug) printBits(gr);
			}
		}


		// With no assigned friendly neighbor, the face takes the lowest of the 24 group bits not
		// used by an assigned enemy. If all 24 are used, the result is 0.
		if(gr==0) gr = lowestBit(0x00FFFFFF,unfriendlyMask);

		// Group bits are limited to the low 24. A mask above 0x00FFFFFF undoes the bits just added
		// to neighbors and falls back to the union of the friendly neighbors. It also disables the
		// consistency report, since the constraints may no longer hold.
		if(gr>0x00FFFFFF){
			restoreState();
			if( !warnedUnresolved) {
				System.err.println("Can not resolve smoothing groups properly"
								+", shading artefacts are probable");
				warnedUnresolved = true;
			}
			if(traceFailures){
				System.out.println(meshName
								+ ": Can not assign smoothing group"
								+ " neighbor.length=" + ic.length);
				System.out.print("gr:");
				printBits(gr);
			// for diagnosis only
				printNeighbors(face);
			}
			checkConsistency = false;

			gr = neighborMask(face);
		}

		if(debug) System.out.print("returns gr=");
		if(debug) printBits(gr);
		if(debug) System.out.println("makeSmgr exit");

		return gr;
	}


	private IntList savedIndices = new IntList();
	private IntList savedGroups = new IntList();

	private void clearSaved() {
		savedIndices.removeAllElements();
		savedGroups.removeAllElements();
	}

	private void saveState(int face) {
		savedIndices.add(face);
		savedGroups.add(smoothingGroups[face]);
	}

	private void restoreState() {
		for(int i=0;i<savedIndices.length;i++)
			smoothingGroups[savedIndices.element[i]] =
					savedGroups.element[i];
	}

	/**
	 * Candidate bits for a face: every bit when it has no group yet, otherwise its own bits plus
	 * all bits above its highest one. Bits of its assigned enemies are removed in both cases.
	 */
	private int friendlyBits(int face) {
		IntList ic = connectivity[face];

		// 2. Free bits calculation
		int gr = smoothingGroups[face];
		int unfriendlyMask = 0;
		for(int i=0; i<ic.length; i++) {

			int neigh = ic.element[i] - 1;
			if(neigh <0){
				neigh = -neigh-2 ;
				if(assigned[neigh]){
					int neighborGroup = smoothingGroups[neigh];
					// mark already used smoothing group bits as unfriendly;
					unfriendlyMask |= neighborGroup;
				}
			}
		}
		// The loop sets every bit from bit 31 down to the highest bit already in gr. The left
		// operand is read before the compound assignment, so the loop stops at the first bit that
		// was already set. Example: gr 0b0101 becomes 0xFFFFFFFD, so the candidates are the face's
		// own bits plus every bit above its highest one.
		int bitg;

		//initially no smoothing group is assigned
		if(gr==0) return ~unfriendlyMask;

		// set all bits above the highest assigned group bit
		bitg = 0x80000000;
		while(gr != (gr|=bitg)) bitg>>>=1;

		// drop the bits used by enemy faces
		gr &= ~unfriendlyMask;

		return gr;
	}

	/**
	 * gr^(gr&(gr-1)) keeps only the lowest set bit, and gives 0 when no bit survives the mask.
	 * Example: 0b1100 gives 0b0100.
	 */
	private int lowestBit(int gr, int unfriendlyMask) {
		// drop the bits used by enemy faces
		gr &= ~unfriendlyMask;

		// keep only the lowest bit
		return (gr^(gr&(gr-1)));
	}


	/**
	 * Returns the union of the masks of all friendly neighbors. Dividing neighbors are not
	 * consulted, so the result may share bits with them.
	 */
	private int neighborMask(int face) {
		int mask = 0;
		IntList ic = connectivity[face];
		for(int i=0; i<ic.length; i++) {

			int neigh = ic.element[i] - 1;
			if(neigh >=0){
				mask |= smoothingGroups[neigh];
			}
		}
		return mask;
	}


	private int countTrailingOnes(int a) {
		int cnt=0;
		while(true) {
			if((a&1)==1) cnt++;
			else return cnt;
			a >>>= 1;
		}
	}

	private int bitLength(int a) {
		int cnt=0;
		while(a!=0) {
			a>>>=1;
			cnt++;
		}
		return cnt;
	}


	/**
	 * Returns true when gr shares a bit with every assigned friendly neighbor and with no assigned
	 * dividing neighbor. Unassigned neighbors are ignored.
	 */
	private boolean canUseGroup(int face, int gr) {
		IntList ic = connectivity[face];
		for(int i=0; i<ic.length; i++) {
			int neigh = ic.element[i] - 1;
			if(neigh>=0){
				if(assigned[neigh] && (smoothingGroups[neigh] & gr)==0)
					return false;
			}else {
				neigh = -neigh-2 ;
				if(assigned[neigh] && (smoothingGroups[neigh] & gr)!= 0)
					return false;
			}
		}
		return true;
	}

    /**
    * Prints bits of the integer
    */
	private static void printBits(int a) {
		printBitsLine(a,true);
	}

	private static void printBitsLine(int a, boolean eol) {
		for(int m=31;m>=0;m--)
			System.out.print(a>>m & 1);
		if(eol)
			System.out.println();
	}


	private void reportConsistencyErrors() {
		for(int i=0;i<faceCount;i++){
			IntList ic = connectivity[i];
			for(int j=0;j<ic.length;j++){
				int neigh = ic.element[j] - 1;
				// compare presence of common bits
				if(neigh>=0){
					if((smoothingGroups[i] & smoothingGroups[neigh])==0){
						System.out.println("*** Error 1 (must be friend but is not) "
								+ i + " " +neigh);
							printBits(smoothingGroups[i]);
							printBits(smoothingGroups[neigh]);
					}
				}
				if(neigh<0){
					neigh = -neigh-2 ;
					if((smoothingGroups[i] & smoothingGroups[neigh])!=0){
						System.out.println("*** Error 2 (must be enemy but is not) "
								+ i + " " +neigh);
						printBits(smoothingGroups[i]);
						printBits(smoothingGroups[neigh]);
					}
				}
			}
		}
	}

	private void printHashtable(LongHashMap t) {
		KeyIterator e = new KeyIterator(t);
		System.out.println("*** HashTable ***");
		while(e.hasNext()){
			long key = e.next();
			System.out.print(key + " ");
		}
		System.out.println("******************");
	}

	private void printSmoothingGroups() {
		for(int j=0;j<smoothingGroups.length;j++){
			System.out.print(j +": ");
			printBits(smoothingGroups[j]);
		}
	}

	private void printNeighbors(int face) {
		System.out.println("Neighbors list of "+ face);
		IntList ic = connectivity[face];
		for(int j=0; j<ic.length; j++) {
			int neigh = ic.element[j] - 1;
			if(neigh<0) {
				neigh = -neigh-2;
				if(assigned[neigh])
					System.out.print("*");
				else
					System.out.print(" ");

				System.out.print(" - ");
				printBitsLine(smoothingGroups[neigh],false);
				System.out.println(" " + neigh);
			}else{
				if(assigned[neigh])
					System.out.print("*");
				else
					System.out.print(" ");

				System.out.print(" + ");
				printBitsLine(smoothingGroups[neigh],false);
				System.out.println(" " + neigh);
			}
		}
	}

	private void printConnectivity() {
		System.out.println(" Connectivity Matrix ***************************");
		for(int i=0;i<connectivity.length;i++){
			System.out.print(i +": ");
			IntList ic = connectivity[i];
			for(int j=0; j<ic.length; j++) {
				System.out.print(" "+ic.element[j]);
			}
			System.out.println();
		}
		System.out.println(" ***********************************************");
	}


	private boolean warnedUnresolved = false;


	private static Hashtable cache = new Hashtable();

}
