/*
 * Thrown when a keyed request gets HTTP 401, carrying the server's message.
 */
package br.com.valratix.datatag.conexao

class DesconectadoException(
  mensagem: String,
) : Exception(mensagem)
