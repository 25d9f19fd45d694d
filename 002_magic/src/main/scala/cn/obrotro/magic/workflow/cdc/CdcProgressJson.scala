/*
 * Converts BootstrapProgress to and from compact JSON text for use inside this package.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.workflow.bootstrap.BootstrapProgress
import spray.json._

private[cdc] object CdcProgressJson extends DefaultJsonProtocol {
  /**
   * jsonFormat19 maps all nineteen constructor fields, so its arity must track BootstrapProgress.
   */
  implicit val progressFormat: RootJsonFormat[BootstrapProgress] = jsonFormat19(BootstrapProgress.apply)

  def encode(progress: BootstrapProgress): String = progress.toJson.compactPrint

  /**
   * Malformed or mismatched JSON throws from spray-json instead of returning an empty result.
   */
  def decode(value: String): BootstrapProgress = value.parseJson.convertTo[BootstrapProgress]
}
