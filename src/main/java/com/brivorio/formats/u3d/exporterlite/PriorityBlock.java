/*
 * A block whose data is a single U32 priority, written under BLOCK_TYPE, with no metadata and no
 * following blocks.
 */
package com.brivorio.formats.u3d.exporterlite;

public class PriorityBlock extends BaseBlock {
	private static int BLOCK_TYPE = 0xFFFFFF15;	
	
	private int priority;
		
	public PriorityBlock(BinaryWriter w, int newPriority) {
		super(w, BLOCK_TYPE);
		priority = newPriority;
	}
	
	public void writeData() {
		super.writer.writeU32(priority);
	}
		
	public void writeMetaData() {		
	}
	
	public void writeNextBlocks() {		
	}
}
