package app.proto

class BoundQuery : ProtoEncodable {
    private val query: String
    /**
     * A null array is allowed and means no arguments.
     */
    private val sqliteArgs: Array<out Any?>?

    /**
     * Create a bound query with no arguments.
     *
     * @param statement statement.
     */
    constructor(statement: String) : this(statement, null)


    /**
     * Create a bound query.
     *
     * @param query    statement.
     * @param sqliteArgs     statement args, each arg must be one of {Null, ByteArray, Float, Double, Long,
     * Int, Boolean, Short, Byte or String}; each arg is bound by its 1 based index.
     */
    constructor(query: String, sqliteArgs: Array<out Any?>?) {
        this.query = query
        this.sqliteArgs = sqliteArgs
    }

    override fun computeSize(): Int {
        // The size is the number of arguments. A null array gives 0.
        return sqliteArgs?.size ?: 0
    }

    override fun writeTo(statement: ProtoWriter) {
        // Arguments are written in array order, each under its 1-based position.
        BoundQueryBinder.bindAll(statement, sqliteArgs)
    }

    /**
     * Only the query text is returned; the arguments are not part of it.
     */
    override fun describe(): String = query

    companion object BoundQueryBinder  {
        /**
         * Bind all sqlite arguments in an sqlite statement.
         *
         * @param statement statement.
         * @param sqliteArgs     args, each arg must be one of {Null, ByteArray, Float, Double, Long, Int,
         * Boolean, Short, Byte or String}; each arg is bound by its 1 based index.
         */
        @JvmStatic
        fun bindAll(statement: ProtoWriter, sqliteArgs: Array<out Any?>?) {
            // Positions start at 1, so the first element is written at index 1. A null array
            // writes nothing.
            sqliteArgs?.forEachIndexed { index, item -> bindArg(statement, index + 1, item) }
        }

        private fun bindArg(sqLiteProgram: ProtoWriter, index: Int, arg: Any?) {
            // Float is widened to Double, and Int, Short and Byte are widened to Long. Boolean is
            // written as 1 or 0. Any other type throws IllegalArgumentException.
            when (arg) {
                // A null argument is written with only its index and carries no value.
                null -> sqLiteProgram.writeInt32(index)
                is ByteArray -> sqLiteProgram.writeBytes(index, arg)
                is Float -> sqLiteProgram.writeDouble(index, arg.toDouble())
                is Double -> sqLiteProgram.writeDouble(index, arg)
                is Long -> sqLiteProgram.writeInt64(index, arg.toLong())
                is Int -> sqLiteProgram.writeInt64(index, arg.toLong())
                is Short -> sqLiteProgram.writeInt64(index, arg.toLong())
                is Byte -> sqLiteProgram.writeInt64(index, arg.toLong())
                is String -> sqLiteProgram.writeString(index, arg)
                is Boolean -> sqLiteProgram.writeInt64(index, if (arg) 1 else 0.toLong())
                else -> throw IllegalArgumentException(
                    ("Cannot bind " + arg + " at index " + index
                            + " Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte"
                            + ", String")
                )
            }
        }
    }
}
