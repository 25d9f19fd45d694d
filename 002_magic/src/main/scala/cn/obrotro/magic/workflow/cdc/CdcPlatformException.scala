/*
 * Failure that carries a string code, which also serves as the exception message.
 */
package cn.obrotro.magic.workflow.cdc

final class CdcPlatformException(val code: String) extends IllegalStateException(code)
