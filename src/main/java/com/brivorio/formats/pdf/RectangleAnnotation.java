package com.brivorio.formats.pdf;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Implement <code>AnnotationShape</code> to create a rectangular annotation
 */
public class RectangleAnnotation extends AnnotationShape {
    public RectangleAnnotation(AnnotationPanel parent, String content) {
        super(parent, content);
        // Built interactively, so it starts incomplete; the spec-based constructors keep whatever
        // the superclass sets.
        complete = false;
    }

    /**
     * Create from the annotation specification
     */
    public RectangleAnnotation(AnnotationPanel parent, AnnotationSpec spec) {
        super(parent, spec);
    }

    /**
     * Create from <code>w</code>, <code>h</code> dimensions taking in one the specification object
     */
    public RectangleAnnotation(int w, int h, AnnotationSpec spec) {
        super(w, h, spec);
    }

    void drawWithSelection(Graphics g, AnnotationShape currentAnnot) {
        g.setColor(Color.blue);
        g.drawRect(this.x, this.y, width, height);

        super.drawWithSelection(g, currentAnnot);
    }

    void onGeometryChanged() {
        // Nothing extra
    }

    public boolean belongsTo(float _x, float _y, float tolerance) {
        // The left and top edges are inclusive and the right and bottom edges exclusive, each
        // widened by tolerance. Example: x=10, width=20, tolerance=2 accepts 8 <= _x < 32.
        return (_x >= this.x - tolerance && _x < this.x + this.width + tolerance && _y >= this.y - tolerance && _y < this.y + this.height + tolerance);
    }

};
