/*
 * Horizontal text alignment of a label element, stored by its name.
 */
package br.com.valratix.datatag.labels.model

enum class LabelTextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
