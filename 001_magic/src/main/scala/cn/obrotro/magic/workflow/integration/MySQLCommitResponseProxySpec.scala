/*
 * Checks the proxy's MySQL packet helpers on hand-built frames. readPacket must return the whole
 * frame, header included, even when each read yields one byte, and must throw EOFException on a
 * short body. isCommit must accept only a sequence-0 command 0x03 whose whole SQL is commit, and
 * isOk only a payload starting with 0x00.
 */
package cn.obrotro.magic.workflow.integration

import java.io.{ByteArrayInputStream, EOFException}

import cn.obrotro.magic.workflow.integration.MySQLCommitResponseProxy._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class MySQLCommitResponseProxySpec extends AnyWordSpec with Matchers {

  "the test-only MySQL packet boundary" should {
    "read an entire frame when TCP fragments every read" in {
      /**
       * Header bytes 3,0,0 give a little-endian body length of 3 and 1 is the sequence id, so the
       * frame is seven bytes.
       */
      val bytes = Array[Byte](3, 0, 0, 1, 0, 42, 43)
      // Hands out at most one byte per read to simulate TCP fragmentation
      val fragmented = new ByteArrayInputStream(bytes) {
        override def read(b: Array[Byte], off: Int, len: Int): Int =
          super.read(b, off, math.min(len, 1))
      }

      readPacket(fragmented).toVector shouldBe bytes.toVector
    }

    "reject a truncated packet rather than forward a false successful response" in {
      intercept[EOFException] {
        // The header promises three body bytes but only one follows.
        readPacket(new ByteArrayInputStream(Array[Byte](3, 0, 0, 1, 0)))
      }
    }

    "recognize only a sequence-zero COM_QUERY whose full SQL is COMMIT" in {
      def packet(seq: Int, command: Int, sql: String): Array[Byte] = {
        val body = Array(command.toByte) ++ sql.getBytes("UTF-8")
        // Only the low length byte is set, so bodies here must stay under 256 bytes.
        Array[Byte](body.length.toByte, 0, 0, seq.toByte) ++ body
      }
      // Lowercase commit passes, so the SQL match ignores case.
      isCommit(packet(0, 0x03, "commit")) shouldBe true
      isCommit(packet(1, 0x03, "commit")) shouldBe false
      isCommit(packet(0, 0x03, "SELECT 'commit'")) shouldBe false
      isCommit(packet(0, 0x16, "commit")) shouldBe false
    }

    "never classify an ERR packet or resultset header as a successful COMMIT" in {
      isOk(Array[Byte](1, 0, 0, 1, 0x00)) shouldBe true
      isOk(Array[Byte](1, 0, 0, 1, 0xff.toByte)) shouldBe false
      isOk(Array[Byte](1, 0, 0, 1, 0x01)) shouldBe false
    }
  }
}
