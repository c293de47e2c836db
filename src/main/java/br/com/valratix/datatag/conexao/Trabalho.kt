package br.com.valratix.datatag.conexao

import br.com.valratix.datatag.labels.model.LabelDocument

/** A print job sent by the panel: the label to print and how many copies. */
data class Trabalho(
    val id: String,
    val quantidade: Int,
    val documento: LabelDocument,
)
