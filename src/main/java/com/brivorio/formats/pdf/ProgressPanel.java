/*
 * Shows a label, a progress bar and a cancel button for one Cancelable task at a time. setDecay or
 * setTime starts a filler thread. Every 500 ms it moves the bar along an easing curve toward 95%
 * of the range, until a setter raises done. Each setter first raises done. If the filler is still
 * running, the setter shows the bar full for 32 ms and then applies its own value. Cancel sets the
 * cancelled flag and forwards the cancel to the current task.
 */
package com.brivorio.formats.pdf;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel extends JPanel implements ActionListener, Runnable {

    int                stepCount;
    JProgressBar       progressBar;
    JLabel             label;    
    JButton            cancelButton;
    /**
     * Task whose progress is shown; setValue with any other task is ignored, and the cancel button
     * calls this one.
     */
    Cancelable         task;
    
    int                previousValue = -1;
    int                previousMax   = -1;
    long               startTime = System.currentTimeMillis();
    boolean cancelled = false;
    
    /**
     * Stop signal for the filler thread; every setter and reset raise it.
     */
    boolean done = false; 
    
    boolean running = false;
    double decay = 3.0;       // decay rate of the progress filler
    
    public ProgressPanel() {
        this(50);
    }
    public ProgressPanel(int textSize) {
        super();
        label = new JLabel();
        cancelButton = new JButton(Translator.get(null, "cancel"));
        setLayout(new BorderLayout(40, 0));
        
        progressBar = new JProgressBar();
        label.setText("");
        label.setPreferredSize(new Dimension(textSize, 30));
        add(label, BorderLayout.WEST);
        progressBar.setPreferredSize(new Dimension(200, 20));
        add(progressBar, BorderLayout.CENTER);
        add(cancelButton, BorderLayout.EAST);
        cancelButton.addActionListener(this);
        progressBar.setForeground(Color.darkGray);
        setVisible(true);
        validate();
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        // Leaves room for the cancel button plus 20 px: width 400 with an 80 px button gives a 300
        // px bar.
        progressBar.setSize(w-cancelButton.getWidth()-20, 15);
    }
    
    /**
     * done is raised even when sourceTask does not match, so any call stops the filler.
     */
    public void setValue(Cancelable sourceTask, int v) {
        done = true;
        if (sourceTask == task) {
            if (running) {
                progressBar.setValue(progressBar.getMaximum());
                pause(32);
            }
            progressBar.setValue(v);
        }
    }
    public void setValue(int v) {
        done = true;
        if (running) {
            progressBar.setValue(progressBar.getMaximum());
            pause(32);
        }
        progressBar.setValue(v);
    }

    public void setText(String text) {
        done = true;
        if (running) {
            progressBar.setValue(progressBar.getMaximum());
            pause(32);
        }
        label.setText(text);
        validate();
    }
    
    /**
     * Each call starts another filler thread.
     */
    public void setDecay(double d) {
        decay = d;
        new Thread(this).start();
    }
    public void setTime(double time) {
        // -ln(0.01) is about 4.6, so time 10 gives a decay near 0.46; the exponential term reaches
        // 0.01 at ten seconds, where the filler shows 94% of the range.
        setDecay(-Math.log(0.01)/time);     // reach 99% in this much time
    }

    
    /**
     * Switches to newTask, puts the bar at min, re-enables cancel and clears the cancelled flag.
     */
    public void setMinMax(Cancelable newTask, int min, int max) {
        done = true;
        if (running) {
            progressBar.setValue(progressBar.getMaximum());
            pause(32);
        }
        this.task = newTask;
        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
        progressBar.setValue(min);
        cancelButton.setEnabled(true);
        cancelled = false;
        setVisible(true);
    }
        
    /**
     * Empties the range to 0..0, clears the label through setText, disables cancel and drops the
     * task.
     */
    public void reset() {
        if (running) {
            progressBar.setValue(progressBar.getMaximum());
            pause(32);
        }
        
        progressBar.setMinimum(0);
        progressBar.setMaximum(0);
        progressBar.setValue(0);
        setText("");
        cancelButton.setEnabled(false);
        cancelled = false;
        task = null;
        done = true;
    }


    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            cancelled = true;
            if (task != null) {
                task.cancel();
            }
        }
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    // progress bar filler thread
    public void run() {
        // Elapsed time counts from the thread's start, and done is cleared so the loop runs until
        // the next setter call.
        startTime = System.currentTimeMillis();
        done = false;
        running = true;
        while (!done) {
            pause(500);
            // Rechecked after the sleep so the filler does not overwrite a value set during the
            // pause.
            if (done) break;

            long now = System.currentTimeMillis();
            double time = (now-startTime)/1000.0;
            
            // With decay 3 at 0.5 s, exp(-1.5) is about 0.22, giving 0.73; on a 0..100 range the
            // bar shows 72.
            double perval = 0.95-Math.exp(-decay*time);
            int min = progressBar.getMinimum();
            int max = progressBar.getMaximum();
            progressBar.setValue(min+(int)((max-min)*perval));
        }
        running = false;
    }
    
    /**
     * An interrupt is ignored and just ends the sleep early.
     */
    private void pause(int millis) {
        try {   Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }
}
