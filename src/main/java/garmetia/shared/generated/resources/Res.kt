/*
 * Resolves resource paths under one fixed composeResources prefix, either reading the bytes or
 * returning a URI; the nested kind objects have no members.
 */
package garmetia.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {

    /**
     * Suspends while reading; for example, "a.png" resolves to
     * composeResources/garmetia.shared.generated.resources/a.png.
     */
    public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/garmetia.shared.generated.resources/$path")

    public fun getUri(path: String): String = getResourceUri("composeResources/garmetia.shared.generated.resources/$path")

    public object drawable {
    }

    public object string {
    }

    public object array {
    }

    public object plurals {
    }

    public object font {
    }
}
