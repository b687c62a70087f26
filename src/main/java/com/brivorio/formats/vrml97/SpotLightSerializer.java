/*
 * Writes a VRML97 spot light as a "directional-light" XML element built from its intensity and
 * direction. It then records the substitution twice, once as an XML comment in the output and once
 * in the converter's log.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.bt;

import java.io.IOException;

public class SpotLightSerializer 
{
  private bt spotLight;
  /**
   * Used only to log the substitution warning.
   */
  private Vrml97Converter context;

  public SpotLightSerializer(Vrml97Converter context, bt spotLight)
  {
    this.context = context;
    this.spotLight = spotLight;
  }
  
  public void serialize(XMLOutputStream xmlStream) throws IOException
  {
    // Only intensity and the direction components are written, with z unchanged.
    xmlStream.writeElement("directional-light", new Object[] {
			   "intensity",
			   new Float(spotLight.intensity.getValue()),
			   "x",
			   new Float(spotLight.direction.getValue()[0]),
			   "y",
			   new Float(spotLight.direction.getValue()[1]),
			   "z",
			   new Float(spotLight.direction.getValue()[2])
			   });
    xmlStream.writeComment("Warning! VRML97 SpotLight object has been replaced with directional light");
    context.log("Warning! VRML97 SpotLight object has been replaced with directional light");
  }
    
}
