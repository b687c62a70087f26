/*
 * Rescales phong material coefficients so that none exceeds 1, and compensates by raising light
 * intensities. It recursively finds the largest diffuse and ambient values across all materials
 * and their alternates, and uses the larger of the two as one shared factor. Above 1, diffuse and
 * specular are divided by it and directional lights multiplied. At 1 or more, ambient values are
 * divided and ambient lights multiplied. Filter materials keep their diffuse and ambient values.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.AmbientLightModel;
import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;

import java.util.Vector;

public class LightIntensityNormalizer {
	private MasterModel model;
	
	public LightIntensityNormalizer(MasterModel masterModel) {
		model = masterModel;
	}
	
	public void perform() {
		Vector materials = model.getMaterials().getMaterial();
		
		// Starting at -MAX_VALUE lets any value win; with no phong materials both stay negative
		// and nothing is scaled.
		float maxDiffSpec = -Float.MAX_VALUE;
		float maxAmbient = -Float.MAX_VALUE;

		maxDiffSpec = findMaxDiffuse(materials, maxDiffSpec);
		maxAmbient = findMaxAmbient(materials, maxAmbient);
		
		// For example, diffuse max 2 and ambient max 1.5 give a factor of 2 for both: a diffuse of
		// 1.0 becomes 0.5, and directional lights double.
		maxDiffSpec = maxAmbient = Math.max(maxAmbient, maxDiffSpec);
		
		if (maxDiffSpec > 1f) {
			scaleDiffuse(materials, maxDiffSpec);
			
			Vector lights = model.getObjects().getDirectionalLight();
			
			for (int j=0; j<lights.size(); j++) {
				DirectionalLightModel light = (DirectionalLightModel)lights.elementAt(j);
			  	light.setIntensity(light.getIntensity() * maxDiffSpec);				  	
			}
		}
		
		if (maxAmbient >= 1f) {
			scaleAmbient(materials, maxAmbient);
			
			Vector lights = model.getObjects().getAmbientLight();
			
			for (int j=0; j<lights.size(); j++) {
				AmbientLightModel light = (AmbientLightModel)lights.elementAt(j);
			  	light.setIntensity(light.getIntensity() * maxAmbient);				  	
			}			
		}
	}
	
	private float findMaxDiffuse(Vector materials, float maxDiffSpec) {
		if (materials == null)
			return maxDiffSpec;

		for (int j=0; j<materials.size(); j++) {
			MaterialModel material = (MaterialModel)materials.elementAt(j);
			
			if (material.getLight().equals("phong")) {
				if (material.getDiffuse() > maxDiffSpec)
					maxDiffSpec = material.getDiffuse();									
			}
			
			// Alternate materials are searched recursively with the running maximum.
			maxDiffSpec = findMaxDiffuse(material.getAlternateMaterials(), maxDiffSpec);
		}			
		
		return maxDiffSpec;
	}
	
	private float findMaxAmbient(Vector materials, float maxAmbient) {
		if (materials == null)
			return maxAmbient;
		
		for (int j=0; j<materials.size(); j++) {
			MaterialModel material = (MaterialModel)materials.elementAt(j);
			
			if (material.getLight().equals("phong")) {
				if (material.getAmbient() > maxAmbient)
					maxAmbient = material.getAmbient();									
			}
			
			maxAmbient = findMaxAmbient(material.getAlternateMaterials(), maxAmbient);
		}			
		
		return maxAmbient;
	}	
	
	private void scaleDiffuse(Vector materials, float maxDiffSpec) {
		if (materials == null)
			return;
		
		for (int j=0; j<materials.size(); j++) {
			MaterialModel material = (MaterialModel)materials.elementAt(j);
			
			if (material.getLight().equals("phong")) {
				if (!isFilterMaterial(material)) {
					material.setDiffuse(material.getDiffuse() / maxDiffSpec);
				}
				
				// Specular is divided even for filter materials.
				material.setSpecular(material.getSpecular() / maxDiffSpec);
			}
			
			scaleDiffuse(material.getAlternateMaterials(), maxDiffSpec);
		}			
	}
	
	private void scaleAmbient(Vector materials, float maxAmbient) {
		if (materials == null)
			return;

		for (int j=0; j<materials.size(); j++) {
			MaterialModel material = (MaterialModel)materials.elementAt(j);
			
			if (material.getLight().equals("phong")) {
				if (!isFilterMaterial(material)) {
					material.setAmbient(material.getAmbient() / maxAmbient);
				}				
			}
			
			scaleAmbient(material.getAlternateMaterials(), maxAmbient);
		}					
	}	
	
	public static boolean isFilterMaterial(MaterialModel material) {
		return material.getID().startsWith("filter_") && material.getID().indexOf("_alt") != 0;
	}
}
