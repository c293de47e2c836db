/*
 * Immutable data holder for four strings, with value equality and copy.
 */
package br.com.valratix.datatag.conexao

data class Conexao(
    val chave: String,
    val estacao: String,
    val empresa: String,
    val api: String
)
