/*
 * Gives Calcite a schema holding one empty table whose row type is built from whatever type
 * factory Calcite passes in. getTableMap returns a fixed map, so the set of tables never changes.
 */
package cn.obrotro.magic.infrastructure.sql.calcite

import org.apache.calcite.rel.`type`.{RelDataType, RelDataTypeFactory}
import org.apache.calcite.schema.Table
import org.apache.calcite.schema.impl.{AbstractSchema, AbstractTable}
import org.apache.calcite.sql.`type`.SqlTypeName

/**
 * A schema holding one table, my_table(id INTEGER, name VARCHAR, age INTEGER), with no rows.
 */
class MySchema extends AbstractSchema {

  private val myTable: Table = new AbstractTable {
    // Builds a new row type on each call with the caller's factory; nothing is cached between
    // calls.
    override def getRowType(typeFactory: RelDataTypeFactory): RelDataType =
      typeFactory
        .builder()
        .add("id", SqlTypeName.INTEGER)
        .add("name", SqlTypeName.VARCHAR)
        .add("age", SqlTypeName.INTEGER)
        .build()
  }

  override protected def getTableMap(): java.util.Map[String, Table] =
    java.util.Map.of("my_table", myTable)
}
