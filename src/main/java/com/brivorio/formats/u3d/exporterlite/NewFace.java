package com.brivorio.formats.u3d.exporterlite;

/** A face added back by one vertex split of a progressive mesh. */
class NewFace
{
    int materialIndex;

    int faceIndex;

    int originalFaceIndex;

    int thirdPositionIndex;

    int thirdPositionIndexLocal;

    int positionIndex0;
    int positionIndex1;
    int positionIndex2;

    int orientation;

    byte thirdPositionType;

    /**
     * Starts false, and every int field starts at 0, until they are filled in.
     */
    boolean thirdHasNeighbors = false;
}
