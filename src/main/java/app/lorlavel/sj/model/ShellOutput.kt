package app.lorlavel.sj.model

/** 一条 shell 命令的输出（stdout 与 stderr 合并）和退出码。 */
data class ShellOutput(val output: String, val exitCode: Int)
