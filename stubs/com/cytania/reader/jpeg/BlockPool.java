/*
 * Stands in for com.cytania.reader.jpeg.BlockPool of the com.cytania reader
 * library: reusable arrays holding the blocks of one MCU.
 */
package com.cytania.reader.jpeg;

import java.util.Vector;

class BlockPool {
	int blocksPerMcu;
	Vector arrays = new Vector();
	int used;

	BlockPool(int blocksPerMcu) {
		this.blocksPerMcu = blocksPerMcu;
	}

	Object[] getFreeBlock() {
		if (used == arrays.size()) {
			arrays.addElement(new Object[blocksPerMcu]);
		}
		return (Object[]) arrays.elementAt(used++);
	}

	/** all arrays may be handed out again */
	void freeBlocks() {
		used = 0;
	}
}
