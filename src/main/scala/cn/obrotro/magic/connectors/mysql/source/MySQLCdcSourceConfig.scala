package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.cdc.MySQLCdcGroupProtocol

/**
 * One MySQL table captured through Debezium. `connectorId` names the capture (Debezium's `name`
 * and `topic.prefix`); `serverId` is the replica id the connector uses on the source.
 */
final case class MySQLCdcSourceConfig(
    connectorId: String,
    hostname: String,
    port: Int,
    databaseName: String,
    tableName: String,
    username: String,
    password: String,
    serverId: Long,
    maxBatchSize: Int,
    pollIntervalMillis: Int,
    groupProtocol: Option[MySQLCdcGroupProtocol] = None)
