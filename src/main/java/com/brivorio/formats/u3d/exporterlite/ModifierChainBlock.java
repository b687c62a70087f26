/*
 * Writes a modifier chain header with name, chain type, attributes, writer padding, and the count
 * of modifiers that follow. The public constants are the chain type values callers pass in.
 */
package com.brivorio.formats.u3d.exporterlite;

public class ModifierChainBlock extends BaseBlock {
	private static int blockType = (int) 0xFFFFFF14;
	private String chainName;
	public static int 
		NODE_MODIFIER_CHAIN = 0,
		MODEL_RESOURCE_MODIFIER_CHAIN = 1,
		TEXTURE_RESOURCE_MODIFIER_CHAIN = 2;

	private int chainType;
	private int chainAttributes;
	private int modifierCount;

	public ModifierChainBlock(BinaryWriter writer, String modifierChainName, int modifierChainType, int modifierChainAttributes, 
							int modifierCount) {
		super(writer, blockType);
		this.chainName = modifierChainName;
		this.chainType = modifierChainType;
		this.chainAttributes = modifierChainAttributes;
		this.modifierCount = modifierCount;
	}

	public void writeData() {
		if (TRACE)
			System.out.println("ModifierChainBlock " + chainName);

		writer.writeString(chainName);
		writer.writeU32(chainType);
		writer.writeU32(chainAttributes);
		writer.padding();
		writer.writeU32(modifierCount);
		
		if (TRACE)
			System.out.println("End of ModifierChainBlock " + chainName);
	}

	public void writeMetaData() {
	}

	public void writeNextBlocks() {
	}
}
