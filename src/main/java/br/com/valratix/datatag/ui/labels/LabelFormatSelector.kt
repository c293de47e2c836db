package br.com.valratix.datatag.ui.labels

import br.com.valratix.datatag.labels.presets.LabelPreset
import br.com.valratix.datatag.labels.presets.LabelPresets

object LabelFormatSelector {
    /** Presets by group, groups in the order they first appear. */
    fun groupedPresets(): Map<String, List<LabelPreset>> = LabelPresets.all.groupBy { it.group }
}
