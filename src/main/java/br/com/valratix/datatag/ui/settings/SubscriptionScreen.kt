/*
 * Shows a fixed, scrollable settings page in Portuguese that explains how subscription limits,
 * top-ups and refunds work. It reads no state and performs no calculation: every figure and rule
 * is hard-coded text. The only behavior is the back button, which passes the caller's onBack
 * through unchanged. Navigation therefore belongs entirely to the caller.
 */
package br.com.valratix.datatag.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.valratix.datatag.ui.components.DataTagBackButton

/**
 * The screen is stateless apart from the remembered scroll position, so recomposing it with a new
 * onBack simply rewires the back button.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit
) {
    // Padding comes after verticalScroll, so the 18/16 dp inset belongs to the scrolled content
    // and moves with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        DataTagBackButton(onBack = onBack)
        Text("Assinatura e cobrança", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Both cards fill the width, so they line up at the same width however short their text
        // is.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Como funciona", style = MaterialTheme.typography.titleMedium)
                Text("1. Os planos Pro e Pro Plus podem incluir limitacoes mensais conforme o plano.")
                Text("2. Ao atingir o limite do mes sem recarga, a conta fica bloqueada ate recarregar.")
                Text("3. Nas limitacoes mensais, a recarga avulsa adiciona o valor pago ao saldo do plano.")
                // The credited value, royalties, convenience and paid value formula is display
                // text only; nothing on this screen computes it.
                Text("4. A DataTag atua como intermediaria da recarga: valor creditado + royalties - conveniencia = valor pago na recarga.")
                Text("5. Ao fazer uma recarga menor do que o valor mensal, o saldo recarregado expira em 30 dias.")
                Text("6. Ao fazer uma recarga maior do que o valor mensal, o saldo recarregado nao expira até ser consumido.")
            }
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Politica de reembolso", style = MaterialTheme.typography.titleMedium)
                Text("Nao ha reembolso em recargas avulsas. Reembolsos de plano apenas para falha comprovada de cobranca (duplicidade ou erro tecnico).")
                Text("Alteracoes de plano sao processadas pela loja no proximo ciclo.")
            }
        }
        // The contact line uses onSurfaceVariant from the active color scheme, so its tone follows
        // whatever theme wraps this screen.
        Text("Dúvidas: contato@empresa.example", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
