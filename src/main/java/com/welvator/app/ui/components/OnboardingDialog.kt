/*
 * Shows a welcome dialog whose body stacks three title-and-description entries, each drawn by a
 * private helper. Tapping the confirm button and dismissing the dialog both call the same
 * onDismiss callback, so the caller decides when the dialog goes away.
 */
package com.welvator.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingDialog(onDismiss: () -> Unit) {
    // Passing onDismiss to both onDismissRequest and the button means that tapping outside,
    // pressing back and confirming all end the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) { Text("立即开箱") }
        },
        title = {
            Text(
                text = "Private Link, Unleashed",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.primary
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                OnboardingItem("1. 基于 SFA 企业版核心", "集成 Smart Profile、Auto Detour 等全套邮局智能分流逻辑，保持顶级的网络转发效能。")
                OnboardingItem("2. 专属 BOX 运行时照料抽屉", "所有由协议注册表动态生成的 BOX 后台，可在「节点配置」下专属查阅与管理，保持节点列表的绝对整洁。")
                OnboardingItem("3. 告别极简桎梏", "不妥协！完美解锁极客必须的高阶隧道传输、Perf 策略与底栏全功能导航。")
            }
        }
    )
}

@Composable
private fun OnboardingItem(title: String, description: String) {
    // Each entry has 6.dp of padding above and below, so two neighbouring entries end up 12.dp
    // apart.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(text = description, style = MaterialTheme.typography.bodySmall)
    }
}
