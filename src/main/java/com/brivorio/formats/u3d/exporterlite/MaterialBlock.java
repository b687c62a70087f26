/*
 * Turns one material model into a binary material record and a matching JavaScript Material line.
 * writeData loads the base colour into the shared rgb array and may raise its saturation for
 * chrome. It then derives the attribute flags, emissive level and specular colour, and writes the
 * name, the flags, four RGB triples, glossiness and opacity. The rgb and hsb arrays are scratch
 * state reused by loadColor, unpackRgb and writeRgbScaled, so the colour must be loaded before any
 * triple is written.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MaterialModel;

import java.awt.Color;
import java.io.PrintStream;

/**
* <b>Purpose</b>: An implementation of <code>BaseBlock</code>:<br>
* Writes the U3D Material Block and the matching javascript material entry.<br>
*/
public class MaterialBlock extends BaseBlock {
    private static int blockType6 = 0xFFFFFF54;
    private MaterialModel material;
    private PrintStream out;
    /**
     * Only echoed into the JavaScript line; it does not change the binary record.
     */
    private boolean hasAlpha;
    private float attenuation = 1.0f;
    /**
     * Stays at 1.0 unless the material carries an alpha, in which case writeData overwrites it.
     */
    private float alphaValue = 1.0f;
    private float[] rgb = new float[3];
    private float[] hsb = new float[3];

    //Material Attributes
    private final int FLAG_COLOR = 0x01;
    private final int FLAG_DIFFUSE_COLOR = 0x02;
    private final int FLAG_SPECULAR_SHADING = 0x04;
    private final int FLAG_TEXTURE = 0x08;
    private final int FLAG_AMBIENT = 0x10;
    private final int FLAG_ALPHA = 0x20;
    
    public MaterialBlock(BinaryWriter writer, 
    			         PrintStream out,
    					 MaterialModel material,
    					 boolean hasAlpha) {
        super(writer, blockType6);

        this.material = material;
        this.out = out;
        this.hasAlpha = hasAlpha;
    }
    
    /**
     * Write MaterialBlock data.
     */
     public void writeData() {
        float ambient = material.getAmbient();
        float diffuse = material.getDiffuse();
        float specular = material.getSpecular();

        float chrome = material.getChrome();      
        float specularR = 1.0f;
        float specularG = 1.0f;
        float specularB = 1.0f;
        float emissive = 0.0f;
        
        writer.writeString(material.getID());
        int attributes = 0;

        //Material attributes
        boolean textured = (material.getImage() != null);
        
        // getLight() is dereferenced, so the material must carry a lighting name; only the exact
        // string phong counts as specular shading.
        boolean phong = (material.getLight().equals("phong"));
        
        loadColor();

        Color.RGBtoHSB((int)(rgb[0] * 255),
                       (int)(rgb[1] * 255),
                       (int)(rgb[2] * 255),
                       hsb);
        
		// Brightness is taken from the unmodified colour, so the chrome saturation boost below
		// does not affect the darkness test.
		float saturation = hsb[1];
		float brightness = hsb[2];
		if (chrome >= 0.2f) {
			// Example: chrome 0.7 gives coef 1.2 + 0.4 * 0.5 = 1.4, so saturation 0.5 becomes 0.7;
			// results above 1 are clamped.
			float coef = 1.2f + 0.4f * (chrome - 0.2f);
			saturation *= coef;
			if (saturation > 1.0f) 
				saturation = 1.0f;
			int newColor = Color.HSBtoRGB(hsb[0],saturation,hsb[2]);
			// HSBtoRGB packs an opaque alpha byte on top, but unpackRgb reads only the low three
			// bytes, so rgb is replaced with the boosted colour.
			unpackRgb(newColor);
		}
		
		// Adjust specularity based on how dark the color is.
		if (brightness < 0.5f) 
			specular *= (1.0 + Math.exp( -10.0f * brightness));
		
        if (phong)
        	emissive = 0.0f;
        else
        	emissive = 1.0f;
        
		// Filter materials override the lighting choice: no ambient or diffuse contribution, and
		// fully emissive.
		if (LightIntensityNormalizer.isFilterMaterial(material)) {
			ambient = 0.0f;
			diffuse = 0.0f;
			emissive = 1.0f;
		}
		
        // Untextured materials set the colour, diffuse and texture flags together; textured ones
        // set only the texture flag.
        if (textured)
            attributes |= FLAG_TEXTURE;
        else
            attributes |= (FLAG_COLOR | FLAG_DIFFUSE_COLOR | FLAG_TEXTURE);
        
        if (phong)
            attributes |= FLAG_SPECULAR_SHADING;
        else
			specularR = specularG = specularB = 0.0f;
        
        if (material.getAlpha() != null) {
            attributes |= FLAG_ALPHA;
            alphaValue = material.getAlpha().getValue(); 
        }
        
        writer.writeU32(attributes);
        
        // Example: chrome 1 gives attenuation e^-1 ≈ 0.368, so a red channel of 0.5 yields 0.368 +
        // 0.632 * 0.5 ≈ 0.684; higher chrome pulls the specular colour toward the base colour and
        // dims ambient and diffuse.
        if (phong && chrome > 0) {
        	attenuation = (float) Math.exp( -chrome );
			specularR = attenuation + (1 - attenuation) * rgb[0];
			specularG = attenuation + (1 - attenuation) * rgb[1];
			specularB = attenuation + (1 - attenuation) * rgb[2];
		    
		    if (chrome != 0.0f) {
				Color.RGBtoHSB((int) (specularR * 255),
							   (int) (specularG * 255),
							   (int) (specularB * 255),
								hsb);
				brightness = hsb[2];
				// Dividing by the brightness of the new specular colour raises the scalar
				// specular; this value reaches only the JavaScript line, not the binary record.
				specular /= brightness;		    	
		    }

			ambient *= attenuation;
			diffuse *= attenuation;  
        }
       
        writeRgbScaled(ambient);
        writeRgbScaled(diffuse);
        writer.writeF32(specularR);
        writer.writeF32(specularG);
        writer.writeF32(specularB);
        writeRgbScaled(emissive);
		writer.writeF32(material.getGlossiness());
		writer.writeF32(alphaValue);

        // The JavaScript line repeats the raw model values for ambient, diffuse, glossiness and
        // chrome, but the adjusted specular computed above.
        out.print("    MATERIAL["+ U3DExporterLite.string(material.getID() )+"] = new Material( ");
        out.print(U3DExporterLite.string(material.getID()));
        out.print(',');            
        out.print(U3DExporterLite.string(material.getDesc()));
        out.print(',');            
        out.print(U3DExporterLite.string(material.getColor()));
        out.print(',');            
        out.print(U3DExporterLite.string(material.getImage()));
        out.print(',');            
        out.print(material.getAmbient());
        out.print(',');            
        out.print(material.getDiffuse());
        out.print(',');            
        out.print(specular);
        out.print(',');            
        out.print(material.getGlossiness());
        out.print(',');            
        out.print(material.getChrome());
        out.print(',');            
        out.print(U3DExporterLite.string(material.getLight()));
        out.print(',');            
        out.print(material.getAlphaValue());
        out.print(',');            
        out.print(hasAlpha);
        out.println(");");

    }

    /**
     * Set meta data for MaterialBlock.
     */
    public void writeMetaData() {
    }
    
    /**
    * Write following data blocks for MaterialBlock.
    */    
    public void writeNextBlocks() {
    }
    
    /**
     * load rgb values (0-1) from hex string
     */
    private void loadColor() {
        // A null colour means white; otherwise the string is parsed as base 16, e.g. FF8000
        // becomes 0xFF8000, and a non-hex string makes parseInt throw NumberFormatException.
        String rgbStr = material.getColor();
        
        if(rgbStr == null) {
        	rgb[0] = 1.0f;
        	rgb[1] = 1.0f;
        	rgb[2] = 1.0f;
        	return;
        }
        
        int rgbHex = Integer.parseInt(rgbStr, 16);
        
        unpackRgb(rgbHex);
    }
    
    /**
     * Reads the lowest byte first into blue, then green, then red, each scaled to 0..1; 0xFF8000
     * yields (1.0, 0.502, 0.0).
     */
    private void unpackRgb(int rgbHex) {
    	for(int idx = 2; idx >= 0; idx--) {
            int channel = rgbHex & 0xFF;
            float channelValue = channel/(float)255;
            rgb[idx] = channelValue;
            rgbHex >>>= 8;
        }
    }
    
    private void writeRgbScaled(float scale) {
        for(int idx = 0; idx < 3; idx++) {
            writer.writeF32(rgb[idx] * scale);
        }
    }
}
