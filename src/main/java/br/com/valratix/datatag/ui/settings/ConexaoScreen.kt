/*
 * Renders the screen that links this device to the panel with a six-character code, and checks for
 * an app update. The caller owns the connection: it passes conexao and situacao in, gets a new
 * Conexao through onConectado, and gets a request to drop it through onDesconectar. The screen
 * switches cards only when the caller recomposes with a different conexao. One remembered
 * ConexaoValratix both connects, from a coroutine the button starts, and fetches the published
 * version once on first composition.
 */
package br.com.valratix.datatag.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.BuildConfig
import br.com.valratix.datatag.conexao.Conexao
import br.com.valratix.datatag.conexao.ConexaoValratix
import br.com.valratix.datatag.conexao.VersaoPublicada
import br.com.valratix.datatag.ui.components.DataTagBackButton
import kotlinx.coroutines.launch

/**
 * Conexão com o painel: o dono gera um código no painel (Etiquetas →
 * "Conectar o app DataTag") e o usuário digita esse código aqui.
 *
 * Depois de conectado, mostra a empresa, o nome desta impressora no painel
 * e a situação da conexão.
 */
@Composable
fun ConexaoScreen(
    conexao: Conexao?,
    situacao: String,
    onConectado: (Conexao) -> Unit,
    onDesconectar: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one service instance instead of building a new one
    // each time the state changes.
    val servico = remember { ConexaoValratix(context) }
    // Coroutines started from this scope are tied to this composable's time in the composition,
    // not to the click handler.
    val scope = rememberCoroutineScope()
    var codigo by remember { mutableStateOf("") }
    // Holds either a connection failure message or the success confirmation, shown below whichever
    // card is active.
    var erro by remember { mutableStateOf<String?>(null) }
    var carregando by remember { mutableStateOf(false) }
    var versao by remember { mutableStateOf<VersaoPublicada?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions; a null result leaves the version card showing only the installed version.
    LaunchedEffect(Unit) { versao = servico.versaoPublicada() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        DataTagBackButton(onBack)
        Text(
            "Sistema Lumivex",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Conecte o DataTag ao painel do seu sistema (Minha Fila). O que for " +
                "mandado imprimir no painel sai nesta impressora, sozinho.",
            style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The branch follows the caller's parameter, not local state, so a successful connect
        // changes the view only after the caller stores the Conexao and passes it back.
        if (conexao == null) {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("1. No painel: Etiquetas → “Conectar o app DataTag”.", style = MaterialTheme.typography.bodyMedium)
                    Text("2. Digite aqui o código de 6 letras (vale 30 minutos).", style = MaterialTheme.typography.bodyMedium)
                    // The field's value is always the sanitised codigo, so rejected characters
                    // never appear on screen.
                    OutlinedTextField(
                        value = codigo,
                        onValueChange = { entrada ->
                            codigo = entrada.uppercase().filter { it.isLetterOrDigit() }.take(6)
                        },
                        label = { Text("Código") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Disabled until exactly six characters are typed and while a request is
                    // running, which blocks a second submission during the call.
                    Button(
                        onClick = {
                            erro = null
                            carregando = true
                            scope.launch {
                                try {
                                    val nova = servico.conectar(
                                        codigo,
                                        (Build.MANUFACTURER + " " + Build.MODEL).trim(),
                                    )
                                    // On success erro also carries the confirmation text. It stays
                                    // visible under the card after onConectado swaps this screen
                                    // to the connected view, until Desconectar clears it.
                                    erro = "Conectado a ${nova.empresa}."
                                    onConectado(nova)
                                } catch (erroConexao: Exception) {
                                    // Any exception's message becomes the visible error text, with
                                    // a generic fallback when the message is null.
                                    erro = erroConexao.message ?: "Não foi possível conectar."
                                }
                                // Reached after both the success and the catch path, so the button
                                // leaves its loading state either way.
                                carregando = false
                            }
                        },
                        enabled = codigo.length == 6 && !carregando,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (carregando) "Conectando…" else "Conectar") }
                }
            }
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("✓ Conectado a ${conexao.empresa}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("Nome desta impressora no painel: ${conexao.estacao}", style = MaterialTheme.typography.bodyMedium)
                    // Shown verbatim; this screen does not compute or refresh the status text
                    // itself.
                    Text(situacao, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "Deixe o app aberto (ou no modo totem) para imprimir sozinho. A " +
                            "impressora é a escolhida em Impressoras.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Clears the message first so the earlier confirmation does not linger after
                    // the caller drops the connection.
                    OutlinedButton(onClick = { erro = null; onDesconectar() }, modifier = Modifier.fillMaxWidth()) {
                        Text("Desconectar")
                    }
                }
            }
        }

        if (erro != null) {
            // The double-bang is needed because a delegated state property cannot be smart-cast
            // after the null check.
            Text(erro!!, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }

        // Atualização do app (o botão abre o link da versão nova).
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Versão do app: ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodyMedium)
                // Copied into a local val so the null check smart-casts publicada inside the
                // branches and the click lambda.
                val publicada = versao
                // The update button appears only when the published code is above this build's
                // VERSION_CODE. While versao is null, neither message shows.
                if (publicada != null && publicada.codigo > BuildConfig.VERSION_CODE) {
                    Text("Há uma versão nova: ${publicada.nome}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    Button(
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(publicada.url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Atualizar o app") }
                } else if (publicada != null) {
                    Text("Você está na versão mais nova.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
