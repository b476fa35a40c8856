package mapping

interface ValueMapper {
    fun map(input: Any?): Any?
}

// A value that a ValueMapper made.
interface MappedValue
