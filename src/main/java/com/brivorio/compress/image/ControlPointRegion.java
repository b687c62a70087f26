package com.brivorio.compress.image;

/** The region a ControlPoint belongs to. */
interface ControlPointRegion {
}
