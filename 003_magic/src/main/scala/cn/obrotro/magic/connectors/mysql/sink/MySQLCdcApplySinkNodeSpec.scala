/*
 * Declares the MySQLCdcApplySinkNodeSpec singleton object, which has no members, state or
 * behavior.
 */
package cn.obrotro.magic.connectors.mysql.sink

object MySQLCdcApplySinkNodeSpec {}
