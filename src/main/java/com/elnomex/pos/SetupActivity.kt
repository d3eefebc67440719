/*
 * Lets the user enter and save the server HTTPS address, then opens MainActivity. On create, the
 * field is filled with any stored non-blank address. Pressing save trims the text and checks it.
 * On failure it shows an error label. On success it stores the address through Prefs, starts
 * MainActivity with NEW_TASK and CLEAR_TOP, and finishes this screen.
 */
package com.elnomex.pos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import com.elnomex.pos.databinding.ActivitySetupBinding
import com.elnomex.pos.util.Prefs

/**
 * 首次配置页：
 *   输入服务器的 HTTPS 地址（trimEnd 防双斜杠）。
 *   - 用户点"保存并打开"校验通过 → 经 Prefs.setServerUrl 保存 → 跳转 [MainActivity]。
 *   - 校验：URLUtil.isHttpsUrl 且长度不少于 8。
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySetupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A blank stored value leaves the field empty instead of writing an empty string into it.
        Prefs.getServerUrl(this).takeIf { it.isNotBlank() }?.let { binding.editServerUrl.setText(it) }

        binding.btnSave.setOnClickListener {
            // trimEnd 防双斜杠 + 防止随手带空格
            val url = binding.editServerUrl.text.toString().trim().trimEnd('/')
            // 必须 HTTPS（排除 http/ftp/empty/其它 scheme）
            val valid = URLUtil.isHttpsUrl(url) && url.length >= 8
            // Surrounding spaces and trailing slashes are already removed here, so only the https
            // scheme and the minimum length decide validity.
            if (!valid) {
                binding.textError.text = getString(R.string.setup_invalid_url)
                binding.textError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Hides an error left over from an earlier failed attempt.
            binding.textError.visibility = View.GONE
            Prefs.setServerUrl(this, url)
            val next = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(next)
            // Finishing removes this screen from the back stack, so pressing back does not return
            // to setup.
            finish()
        }
    }
}
