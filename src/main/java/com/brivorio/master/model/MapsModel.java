/*
 * Holds a list of (u, v) pairs that can exist as MapModel children, as a flat float array, or as a
 * block in a MasterDataSource named by src. getMapTable builds and caches the flat array from
 * whichever of these is present. serialize writes the pairs inline as "m" children or just a src
 * reference. It first stores the array under a fresh name in the stream's data source when needed.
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
import java.util.Enumeration;
import java.util.Vector;

public final class MapsModel implements XMLParent, XMLSerializable {
	XMLSerializable parent;
	String src;

	Vector maps = new Vector();
	/**
	 * Caches the pairs as u0, v0, u1, v1 and so on; once set, getMapTable returns it without
	 * consulting maps or src.
	 */
	float mapTable[]; // (u,v) tuples
	MasterDataSource dataSource;

	public MapsModel(XMLInputStream xstream,
	XMLAttributes attrs, Object parent)
	{
		this.parent=(XMLSerializable)parent;
		dataSource =
			(MasterDataSource)xstream.getContext();
		src=attrs.get("src",src);
		xstream.register(this,MapModel.getFactory());
		// No child can have reached newChild yet, so this loads only data named by src; inline
		// pairs are converted on a later getMapTable call.
		if(dataSource.isLoadData()) {
			getMapTable(); // convert
		}
	}

	public MapsModel(float mapTable[]) {
		this.mapTable=mapTable;
	}

	public MapsModel(float mapTable[], Vector maps) {
		this.mapTable=mapTable;
		this.maps=maps;
	}

	public void setDirty() {
		parent.setDirty();
	}

	public Vector getMap() {
		return maps;
	}

	public String getSrc() {
		return src;
	}

	/**
	 * Also stores the array under src when both src and a data source are known, so the named
	 * block matches the cache.
	 */
	public void setMapTable(float mapTable[]) {
		this.mapTable=mapTable;
		if(dataSource!=null && src!=null)
			dataSource.putFloats(src, mapTable);
	}

	/**
	 * Overloads rather than overrides Object.equals. Entries are compared with !=, so NaN never
	 * matches and two null tables count as equal.
	 */
	public boolean equals(MapsModel compare){
		if(compare == null)
			return false; //if it's null than it's certainly not equal
		float[] thisTable = this.getMapTable();
		float[] otherTable = compare.getMapTable();

		if(thisTable == null || otherTable == null)
			return thisTable == otherTable;
		if(thisTable.length != otherTable.length)
			return false;
		for (int i = 0; i < thisTable.length; i++) {
			if(otherTable[i] != thisTable[i])
				return false;
		}
		return true;
	}

	/**
	 * For example, maps (0.1, 0.2) and (0.3, 0.4) give [0.1, 0.2, 0.3, 0.4]. With no src and no
	 * maps, null is returned and nothing is cached, so children added later are still picked up.
	 */
	public float[] getMapTable() {
		if(mapTable!=null)
			return mapTable;
		if(src==null) {
			if(maps==null || maps.size()==0) {
				return null;
			}
			mapTable=new float[2*maps.size()];
			int j=0;
			Enumeration i=maps.elements();
			MapModel m;
			while(i.hasMoreElements()) {
				m=(MapModel)i.nextElement();
				mapTable[j++]=m.getU();
				mapTable[j++]=m.getV();
			}
		} else {
			mapTable = dataSource.getFloats(src);
		}
		return mapTable;
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		if(getMapTable()==null) {
			return;
		}
		MasterDataSource xds =
						   (MasterDataSource)xstream.getContext();
		// A new name is taken when the pairs have none yet or belong to a different data source,
		// and the model then binds to the stream's source.
		if(xds!=null && (src==null || xds!=dataSource)) {
			src = xds.nameAndPut(getMapTable());
			dataSource=xds;
		}
		// Pairs are written inline when there is no src or the source does not save binary. maps
		// is rebuilt from the table so that it matches changes made through setMapTable.
		if(src==null || (xds!=null && !xds.isSaveBin())) {
			float uv[] = getMapTable();
			// delete the previous maps
			maps.removeAllElements();
			for(int i=0; i < uv.length; i+=2) {
				maps.addElement(new MapModel(this, uv[i+0], uv[i+1]));
			}
			xstream.openElement("maps",null);
			xstream.serialize(maps);
			xstream.closeElement();
		} else {
			xstream.writeElement("maps",
				new Object[]{"src",src});
			// The stream's data source is told that this write refers to the block named by src.
			if(xds!=null) xds.markInUse(src);
		}
	}

	public void newChild(Object obj) {
		if(obj instanceof MapModel) {
			maps.addElement(obj);
		} else
			Validation.unexpectedChild("maps",obj);
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("maps",MapsModel.class);
	}


}
