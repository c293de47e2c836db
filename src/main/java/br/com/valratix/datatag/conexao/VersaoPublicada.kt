package br.com.valratix.datatag.conexao

/** The newest app version published for download. */
data class VersaoPublicada(
    val codigo: Int,
    val nome: String,
    val url: String,
)
