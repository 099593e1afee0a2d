/*
 * Groups actual, compiler, language and expected versions with a file path and class descriptor;
 * as a data class, compared by value.
 */
package version

import descriptor.ClassDescriptor

data class IncompatibleVersionErrorData(
    val actualVersion: Any?,
    val compilerVersion: Any?,
    val languageVersion: Any?,
    val expectedVersion: Any?,
    val filePath: String,
    val classId: ClassDescriptor,
)
