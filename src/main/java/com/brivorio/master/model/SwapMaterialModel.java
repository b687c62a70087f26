/*
 * Pairs a material ID with the ID of the material swapped in for it, stored as a swap-material
 * element with material and swap attributes. The XML constructor reads both attributes and then
 * passes each through Validation.attrRequired, while the direct constructor stores its arguments
 * as given. The lookup helpers compare names by string equality, and uniqifyIDs rewrites both
 * names with the same prefix.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

public final class SwapMaterialModel implements XMLParent, XMLSerializable {
    XMLSerializable parent;
    
    String material;
    String swap;
    
    
    /**
     * Creates a new model
     */
    public SwapMaterialModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
	this.parent = (XMLSerializable) parent;
	
	material = attrs.get("material", material);
	swap = attrs.get("swap", swap);
	
	material = Validation.attrRequired("swap-material material", material);
	swap = Validation.attrRequired("swap-material swap", swap);
    }

    public SwapMaterialModel(XMLSerializable parent, String material, String swap) {
	this.parent = parent;
	this.material = material;
	this.swap = swap;
    }
    
    /**
     * True only when both names match; null gives false. This overloads rather than overrides the
     * Object version, so it is chosen only when the argument's static type is SwapMaterialModel.
     */
    public boolean equals(SwapMaterialModel s) {
	if (s == null) {
	    return false;
	}
	return material.equals(s.material) && swap.equals(s.swap);
    }

    public void setDirty() {
	parent.setDirty();
    }

    public String getMaterial() {
	return material;
    }
    public String getSwap() {
	return swap;
    }

   /**
    * Matches either side of the pair, the original material or the one swapped in.
    */
   public boolean actsOnMaterial(String mat) {
       return material.equals(mat) || swap.equals(mat);
    }

    public boolean matches(String mat, String swp) {
	return material.equals(mat) && swap.equals(swp);
    }


    /**
     * Example: prefix "a_" turns material "wood" and swap "oak" into "a_wood" and "a_oak".
     */
    public void uniqifyIDs(String prefix) {
       material = prefix+material;
       swap = prefix+swap;
    }

    public void serialize(XMLOutputStream xstream) throws IOException {
	// writeElement emits a single element with no children, in line with newChild accepting none.
	xstream.writeElement("swap-material",
			     new Object[] {
				 "material", material,
				 "swap", swap
			     });
    }
    
    
    public void newChild(Object obj) {
	Validation.unexpectedChild("swap-material", obj);
    }
    
    public static XMLFactory getFactory() {
	return new DefaultXMLFactory("swap-material", swapMaterialClass==null ? (swapMaterialClass = classForName("com.brivorio.master.model.SwapMaterialModel")) : swapMaterialClass);
    }
    static Class swapMaterialClass;
    static Class classForName(String class$) {
	try {
	    return Class.forName( class$);
	} catch( ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e);
	}
    }
}
