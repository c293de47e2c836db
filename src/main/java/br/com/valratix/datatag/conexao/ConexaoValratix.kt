/*
 * Stores a station connection in private preferences and talks to the central system through JSON
 * over HTTP. conectar trades a code for a key and saves it, atual reads it back and esquecer
 * clears it. trabalhos and resultado use that key to fetch print jobs and report how each went,
 * while versaoPublicada asks the update server for the latest build. Every request passes through
 * chamar, which throws DesconectadoException on a 401 for a keyed call and throws an error on any
 * other failure.
 */
package br.com.valratix.datatag.conexao

import android.content.Context
import android.content.SharedPreferences

import br.com.valratix.datatag.BuildConfig
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelElement
import br.com.valratix.datatag.labels.model.LabelElementType
import br.com.valratix.datatag.labels.model.LabelTextAlignment

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Ponte HTTP entre a estação e o sistema central. */
class ConexaoValratix(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("datatag_conexao_valratix", Context.MODE_PRIVATE)

  fun atual(): Conexao? {
    // Without a stored key there is no connection; the other fields fall back to empty strings or
    // the default API base.
    val chave = prefs.getString("chave", null) ?: return null
    return Conexao(
      chave = chave,
      estacao = prefs.getString("estacao", "").orEmpty(),
      empresa = prefs.getString("empresa", "").orEmpty(),
      api = prefs.getString("api", API_PADRAO).orEmpty(),
    )
  }

  fun esquecer() = prefs.edit().clear().apply()

  suspend fun conectar(codigo: String, aparelho: String): Conexao {
    // The code is trimmed and uppercased, so " ab12 " is sent as "AB12"; no key header is sent
    // because none exists yet.
    val respostaJson = chamar(
      "POST",
      "${API_PADRAO}datatag/estacao/conectar",
      JSONObject()
        .put("codigo", codigo.trim().uppercase())
        .put("aparelho", aparelho)
        .put("versao", VERSAO),
      null,
    )
    val conexao = Conexao(
      chave = respostaJson.getString("chave"),
      estacao = respostaJson.optJSONObject("estacao")?.optString("nome").orEmpty(),
      empresa = respostaJson.optJSONObject("empresa")?.optString("nome").orEmpty(),
      api = API_PADRAO,
    )
    // Saving all four fields lets atual rebuild the same Conexao later; apply writes
    // asynchronously.
    prefs.edit()
      .putString("chave", conexao.chave)
      .putString("estacao", conexao.estacao)
      .putString("empresa", conexao.empresa)
      .putString("api", conexao.api)
      .apply()
    return conexao
  }

  suspend fun trabalhos(c: Conexao, impressora: String): List<Trabalho> {
    // A reply without a trabalhos array gives an empty list.
    val trabalhos = chamar("GET", "${c.api}datatag/estacao/trabalhos", null, c.chave, impressora)
      .optJSONArray("trabalhos") ?: return emptyList()
    return buildList {
      for (i in 0 until trabalhos.length()) {
        val t = trabalhos.getJSONObject(i)
        // Jobs without a documento object are skipped.
        val documento = t.optJSONObject("documento") ?: continue
        // Quantity defaults to 1 and is clamped to 1..200, so 0 becomes 1 and 500 becomes 200;
        // getString throws if id is missing, which aborts the whole list.
        add(Trabalho(t.getString("id"), t.optInt("quantidade", 1).coerceIn(1, 200), documento(t.getString("id"), documento)))
      }
    }
  }

  suspend fun resultado(c: Conexao, id: String, ok: Boolean, mensagem: String?) {
    // A null message is sent as JSON null rather than left out.
    chamar(
      "POST",
      "${c.api}datatag/estacao/trabalhos/$id/resultado",
      JSONObject().put("ok", ok).put("mensagem", mensagem ?: JSONObject.NULL),
      c.chave,
    )
  }

  /**
   * Any exception gives null, including network errors and non-ok replies; a missing or
   * non-positive version_code also gives null, and a blank url falls back to the apk path.
   */
  suspend fun versaoPublicada(): VersaoPublicada? = try {
    val json = chamar("GET", "${ATUALIZACOES}apps/datatag/latest", null, null)
    json.optInt("version_code", 0).takeIf { it > 0 }?.let {
      VersaoPublicada(
        codigo = it,
        nome = json.optString("version_name"),
        url = json.optString("url").ifBlank { "${ATUALIZACOES}apps/datatag/apk" },
      )
    }
  } catch (e: Exception) {
    null
  }

  private suspend fun chamar(
    metodo: String,
    url: String,
    corpo: JSONObject?,
    chave: String?,
    impressora: String? = null,
  ): JSONObject = withContext(Dispatchers.IO) {
    // Running on Dispatchers.IO keeps the blocking socket work off the caller's thread.
    val http = URL(url).openConnection() as HttpURLConnection
    try {
      http.requestMethod = metodo
      http.connectTimeout = 15_000
      http.readTimeout = 20_000
      http.setRequestProperty("Accept", "application/json")
      http.setRequestProperty("X-DataTag-Versao", VERSAO)
      chave?.let { http.setRequestProperty("X-DataTag-Chave", it) }
      // Blank printer names send no header, and longer names are cut to 150 characters.
      if (!impressora.isNullOrBlank()) http.setRequestProperty("X-DataTag-Impressora", impressora.take(150))
      if (corpo != null) {
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        http.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
      }
      val codigo = http.responseCode
      // Error replies are read from errorStream, which can be null and then leaves the text empty.
      val texto = (if (codigo in 200..299) http.inputStream else http.errorStream)
        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
      // Empty or unparseable bodies become an empty object, so the checks below find no ok field.
      val json = runCatching { JSONObject(texto.orEmpty()) }.getOrDefault(JSONObject())
      // Only keyed calls turn a 401 into DesconectadoException, so a 401 during conectar reaches
      // the generic error instead.
      if (codigo == 401 && chave != null) {
        throw DesconectadoException(json.optString("error", "Conexão desfeita."))
      }
      // Even a 2xx fails unless the body has ok true; error throws IllegalStateException with the
      // server's message, or with a fallback that shows the status.
      if (codigo !in 200..299 || !json.optBoolean("ok", false)) {
        error(json.optString("error", "Não foi possível falar com o sistema Orbivia ($codigo)."))
      }
      json
    } finally {
      // Running in finally, disconnect happens on every path, including thrown errors.
      http.disconnect()
    }
  }

  companion object {
    // The system properties, read at each call, point a run at another panel or download server.
    private val API_PADRAO get() = System.getProperty("datatag.api.base.url") ?: BuildConfig.API_BASE_URL
    private val ATUALIZACOES get() = System.getProperty("datatag.update.base.url") ?: BuildConfig.UPDATE_BASE_URL
    private const val VERSAO = BuildConfig.VERSION_NAME

    /**
     * Builds a label from job JSON, prefixing the id with "valratix-" and defaulting to a 50 by 25
     * mm label named Etiqueta.
     */
    fun documento(id: String, j: JSONObject): LabelDocument {
      val elements = j.optJSONArray("elements")
      return LabelDocument(
        id = "valratix-$id",
        name = j.optString("name", "Etiqueta"),
        widthMm = j.optDouble("widthMm", 50.0).toFloat(),
        heightMm = j.optDouble("heightMm", 25.0).toFloat(),
        elements = buildList {
          for (i in 0 until (elements?.length() ?: 0)) {
            val e = elements!!.getJSONObject(i)
            // Elements with an unknown type are dropped, an unknown alignment becomes LEFT, and a
            // missing id becomes e plus the index, such as e3.
            val tipo = runCatching { LabelElementType.valueOf(e.optString("type")) }.getOrNull() ?: continue
            add(
              LabelElement(
                id = e.optString("id", "e$i"),
                type = tipo,
                xMm = e.optDouble("xMm", 0.0).toFloat(),
                yMm = e.optDouble("yMm", 0.0).toFloat(),
                widthMm = e.optDouble("widthMm", 1.0).toFloat(),
                heightMm = e.optDouble("heightMm", 1.0).toFloat(),
                content = e.optString("content", ""),
                fontSizePt = e.optDouble("fontSizePt", 8.0).toFloat(),
                bold = e.optBoolean("bold", false),
                alignment = runCatching { LabelTextAlignment.valueOf(e.optString("alignment", "LEFT")) }
                  .getOrDefault(LabelTextAlignment.LEFT),
                rotationDegrees = e.optInt("rotationDegrees", 0),
              ),
            )
          }
        },
      )
    }
  }
}
