/*
 * Writes a VRML97 directional light as a "directional-light" XML element with its intensity and
 * the x, y and z of its direction vector.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.bn;

import java.io.IOException;

public class DirectionalLightSerializer
{
  private bn light;
  
  public DirectionalLightSerializer(bn light)
  {
    this.light = light; 
  }
  
  public void serialize(XMLOutputStream xmlStream) throws IOException
  {
    // Only z is read separately so it can be negated when Vrml97Converter.NEGATE_Z is set; for
    // example, direction (0, 0, -1) is written with z = 1.
    float z = light.direction.getValue()[2];
    if (Vrml97Converter.NEGATE_Z)
      z = -z;
    xmlStream.writeElement("directional-light", new Object[] {
                           "intensity",
                           new Float(light.intensity.getValue()),
                           "x",
                           new Float(light.direction.getValue()[0]),
                           "y",
                           new Float(light.direction.getValue()[1]),
                           "z",
                           new Float(z)
                           });
  }
    
}
