package com.lansosdk.box;

/** A layer without a size of its own. */
public abstract class UnsizedLayer extends Layer {
}
