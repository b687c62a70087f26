package com.brivorio.formats.pdf;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel at the bottom of the main window. Shows either:
 *     1. Status messages, or
 *     2. The current JPanel in use
 */
public class StatusPanel extends JPanel {
    private My3DPDF frame;

    private JPanel panel;
    private JLabel messageLabel = new JLabel(" ");


    public StatusPanel(My3DPDF frame) {
        this.frame = frame;
        // The width follows the main window default and the height is fixed at 42.
        setPreferredSize(new Dimension(My3DPDF.DEFAULT_WIDTH, 42));
        setBorder(BorderFactory.createLoweredBevelBorder());
        add(messageLabel);
    }

    /**
     * Makes a label occupy the panel
     */
    public void setMessage(String message) {
        // Removes any panel set by setPanel without hiding it, so the next setPanel hides that
        // panel.
        removeAll();
        JLabel label = new JLabel(message);
        label.setFont(new Font("Helvetica", Font.BOLD, 14));
        label.setSize(getSize());
        add(label);
        validate();
    }

    /**
     * Hides the previous panel before swapping it out, then validates so the new one is laid out.
     */
    public void setPanel(JPanel panel) {
        if (this.panel != null)
            this.panel.setVisible(false); // Hide the previous panel
        this.panel = panel;
        removeAll();
        add(panel);
        panel.setVisible(true);
        validate();
    }

}
