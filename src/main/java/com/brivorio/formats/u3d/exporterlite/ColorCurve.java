/*
 * Reduces an image to one opaque average color. Each pixel's channels are optionally mapped
 * through a 256-entry lookup table and converted to YUV with the forward ICT. The values are
 * averaged and the mean is converted back to RGB. A static helper maps a single packed color
 * through the same kind of table.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.compress.image.ColorTransform;

public class ColorCurve {

    private int pixels[];       // rgb packed ints
    private int width; 
    private int height;
    /**
     * Indexed by channel value 0..255; red comes from an entry's red byte, green from its green
     * byte, blue from its blue byte.
     */
    private int lut[];
    
    private double avgY;
    private double avgU;
    private double avgV;
    
    private int spareBuffer[];
    
    public ColorCurve(int p[], int w, int h, int lut[]) {
        this.pixels = new int[p.length];
        System.arraycopy(p, 0, this.pixels, 0, p.length);
        this.width=w;
        this.height=h;
        this.lut=lut;
    }
    
    /**
     * Each channel of the converted average is clamped to 0..255 and alpha is set opaque.
     */
    public int getColor() {
        computeAverages();
        
        float rgb[] = new float[3];
        ColorTransform.inverseICT((float)avgY, (float)avgU, (float)avgV, rgb);
        // make a color
        int r = (int)(rgb[0] * 255.0f); if (r>255) r=255; if (r<0) r=0;
        int g = (int)(rgb[1] * 255.0f); if (g>255) g=255; if (g<0) g=0;
        int b = (int)(rgb[2] * 255.0f); if (b>255) b=255; if (b<0) b=0;
        
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    
    /**
     * With a null table the color comes back unchanged, alpha included; otherwise alpha becomes
     * FF. Example: red 0x10 with lut[0x10] = 0x00AA0000 gives red 0xAA.
     */
    static public int getColor(int color, int lut[])  {
        if (lut==null) return color;
        // make a color
        int r = (lut[(color >> 16) & 0xFF] >> 16) & 0xFF;
        int g = (lut[(color >> 8) & 0xFF] >> 8) & 0xFF;
        int b = lut[(color) & 0xFF] & 0xFF;
        
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    
    private void computeAverages() {
        float yuv[] = new float[3];
        
        avgY = avgU = avgV = 0;
        for (int i=pixels.length-1; i>=0; i--) {
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;

            if (lut != null) {
                r = (lut[r] >> 16) & 0xFF;
                g = (lut[g] >> 8) & 0xFF;
                b = lut[b] & 0xFF;
            }
            
            ColorTransform.forwardICT(r/255f, g/255f, b/255f, yuv);
            avgY += yuv[0];
            avgU += yuv[1];
            avgV += yuv[2];
        }
        avgY /= pixels.length;
        avgU /= pixels.length;
        avgV /= pixels.length;        
    }
}
