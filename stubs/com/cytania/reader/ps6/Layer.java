/*
 * Stands in for com.cytania.reader.ps6.Layer of the com.cytania reader library:
 * a layer record of a Photoshop file.
 */
package com.cytania.reader.ps6;

class Layer {
	/** one channel of the layer: id 0, 1, 2 ... colour, -1 transparency */
	static class Channel {
		int id;
		long length;
	}

	int top;
	int left;
	int bottom;
	int right;
	int channelCount;
	Channel[] channels;
}
