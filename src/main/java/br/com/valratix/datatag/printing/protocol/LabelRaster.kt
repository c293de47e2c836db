/*
 * Packed monochrome image: its size in dots plus bytes per row.
 */
package br.com.valratix.datatag.printing.protocol

class LabelRaster(
    val widthDots: Int,
    val heightDots: Int,
    val widthBytes: Int,
    val bits: ByteArray
)
