// Android step of the Maven build (gmavenplus, phase generate-sources; Maven has already resolved <dependencies>).
//  1. resolves <android.deps>/<android.testDeps> the way Gradle would: highest version wins, <android.boms> and
//     androidx's same-group <dependencyManagement> act as version floors, POM <type> is ignored, and
//     Kotlin-multiplatform root modules (metadata only) are skipped in favour of their -android/-jvm module;
//  2. puts every resolved jar and every AAR's classes.jar (+ libs/*.jar) on the compile/test class paths;
//  3. compiles app + library resources with Debian's aapt v1 (API 29 framework) into target/android/resources.ap_,
//     first dropping what aapt v1 cannot resolve (newer android: attributes such as android:lStar);
//  4. writes R classes into target/classes: the app's with every symbol, each library's with the symbols of its R.txt
//     (styleable arrays rebuilt with the framework attr ids of the android-all jar, i.e. of the runtime SDK);
//  5. writes com/android/tools/test_config.properties, which Robolectric reads to find manifest and resources.
import groovy.xml.DOMBuilder
import groovy.xml.XmlSlurper
import groovy.xml.XmlUtil
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.w3c.dom.Element

def t0 = System.currentTimeMillis()
def sys = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def out = new File(project.build.directory, 'android')
out.mkdirs()
def gaOf = { a -> "${a.groupId}:${a.artifactId}".toString() }
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def lines = { String s -> (s ?: '').readLines()*.trim().findAll { it && !it.startsWith('#') } }

// ------------------------------------------------------------------ 1. resolve
def descriptors = [:]
def descriptor = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    }
}
def versionOf = { org.eclipse.aether.artifact.Artifact a ->
    String v = a.version
    if (!(v =~ /[\[(]/)) return v
    def exact = v =~ /^\[([^,\]]+)\]$/
    exact ? exact[0][1] : sys.resolveVersionRange(rs, new VersionRangeRequest(a, repos, null)).highestVersion.toString()
}
Map<String, String> sel = [:]                          // groupId:artifactId -> chosen version
Map<String, String> floor = [:]                        // groupId:artifactId -> lowest acceptable version
def raise = { Map<String, String> m, String ga, String v -> if (!m[ga] || newer(v, m[ga])) { m[ga] = v; true } else false }
lines(project.properties['android.boms']).each { gav ->
    def (g, a, v) = gav.split(':')
    descriptor("$g:$a", v).managedDependencies.each { raise(floor, gaOf(it.artifact), versionOf(it.artifact)) }
}
def roots = [main: [], test: []]
[main: 'android.deps', test: 'android.testDeps'].each { scope, prop ->
    lines(project.properties[prop]).each { coord ->
        def (g, a, v) = coord.split(':') as List
        def ga = "$g:$a".toString()
        v = v ?: floor[ga]
        if (!v) throw new IllegalStateException("no version for $coord (not in <android.boms>)")
        roots[scope] << ga
        raise(sel, ga, v)
    }
}
def walk = { List<String> from ->                      // reachable set under the current selection
    def seen = new LinkedHashSet<String>(), queue = new ArrayDeque<String>(from), changed = false
    while (queue) {
        String ga = queue.poll()
        if (!seen.add(ga)) continue
        if (floor[ga] && raise(sel, ga, floor[ga])) changed = true
        def desc = descriptor(ga, sel[ga])
        desc.managedDependencies.each { m ->               // androidx: same-group version alignment
            if (m.artifact.groupId != ga.split(':')[0]) return
            def mga = gaOf(m.artifact), mv = versionOf(m.artifact)
            raise(floor, mga, mv)
            if (sel[mga] && raise(sel, mga, mv)) changed = true
        }
        desc.dependencies.each { d ->
            if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
            def dga = gaOf(d.artifact)
            if (raise(sel, dga, versionOf(d.artifact))) changed = true
            queue << dga
        }
    }
    [seen, changed]
}
def all
while (true) { def (reached, changed) = walk(roots.main + roots.test); all = reached; if (!changed) break }
def mainSet = walk(roots.main)[0]

// ------------------------------------------------------------------ 2. class path
def requests = [], exts = [:]
all.each { ga ->
    def (g, a) = ga.split(':')
    def deps = descriptor(ga, sel[ga]).dependencies.collect { gaOf(it.artifact) }
    if ("$g:$a-android".toString() in deps || "$g:$a-jvm".toString() in deps) return   // KMP root module
    def pom = sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', sel[ga]), repos, null)).artifact.file
    def packaging = new XmlSlurper().parse(pom).packaging.text() ?: 'jar'
    if (packaging == 'pom') return
    exts[ga] = packaging == 'aar' ? 'aar' : 'jar'
    requests << new ArtifactRequest(new DefaultArtifact(g, a, exts[ga], sel[ga]), repos, null)
}
def files = sys.resolveArtifacts(rs, requests).collectEntries { [gaOf(it.artifact), it.artifact.file] }

// MavenProject recomputes getArtifacts() for every mojo from its "resolved" set, so edit a copy and set that.
def arts = new LinkedHashSet(project.artifacts)
new ArrayList(arts).each { art ->                      // Maven's own deps (robolectric, junit...) join "highest wins"
    def ga = gaOf(art)
    if (!files[ga]) return
    if (newer(art.version, sel[ga])) {
        files.remove(ga)
        if (ga in mainSet && art.scope == 'test') art.scope = 'compile'
    } else arts.remove(art)
}
def libs = [:]                                         // groupId:artifactId -> unpacked AAR dir
def unpack = { String ga, File aar ->
    def dir = new File(out, 'aar/' + ga.replace(':', '_'))
    def stamp = new File(dir, '.from')
    if (!(stamp.exists() && stamp.text == aar.path)) {
        dir.deleteDir()
        new ZipFile(aar).withCloseable { z ->
            z.entries().findAll { !it.directory && it.name ==~ /classes\.jar|libs\/.*\.jar|res\/.*|assets\/.*|R\.txt|AndroidManifest\.xml/ }.each { e ->
                def f = new File(dir, e.name); f.parentFile.mkdirs()
                f.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
            }
        }
        stamp.text = aar.path
    }
    libs[ga] = dir
    ([new File(dir, 'classes.jar')] + ((new File(dir, 'libs').listFiles() ?: []) as List)).findAll { it.name.endsWith('.jar') && it.exists() }
}
def addJars = { String ga, String version, String scope, List<File> jars ->
    def (g, a) = ga.split(':')
    jars.eachWithIndex { jar, i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(g, i ? "$a-${jar.name}" : a, version, scope, 'jar', null, jarHandler)
        art.file = jar
        arts << art
    }
}
arts.findAll { it.type == 'aar' }.each { art ->        // AARs that Maven resolved itself (robolectric -> androidx.test:monitor)
    arts.remove(art)
    addJars(gaOf(art), art.version, art.scope, unpack(gaOf(art), art.file))
}
files.each { ga, f -> addJars(ga, sel[ga], ga in mainSet ? 'compile' : 'test', exts[ga] == 'aar' ? unpack(ga, f) : [f]) }
project.setResolvedArtifacts(arts)
new File(out, 'classpath.txt').text = arts.collect { "$it.groupId:$it.artifactId:$it.version:$it.scope" }.sort().join('\n') + '\n'

// ------------------------------------------------------------------ 3. resources (aapt v1)
def framework = '/usr/share/android-framework-res/framework-res.apk'
def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd.join(' ')}\n$text")
    text
}
if (!new File(framework).exists()) throw new IllegalStateException('missing Debian packages: apt-get install -y aapt android-framework-res')
def fwList = new File(out, 'framework-res.txt')        // "type/name" of every resource aapt v1 knows in android:
if (!fwList.exists()) {
    fwList.text = run(['aapt', 'dump', 'resources', framework]).readLines()
        .collect { (it =~ /spec resource 0x\p{XDigit}+ android:(\S+):/).with { m -> m.find() ? m.group(1) : null } }
        .findAll().toSorted().join('\n') + '\n'
}
Set<String> fw = fwList.readLines() as HashSet
def known = { String t, String n -> fw.contains("$t/$n".toString()) || fw.contains("$t/${n.replace('_', '.')}".toString()) }
def badRef = { String s ->                             // @android:type/name or ?android:attr/name unknown to aapt v1
    def m = (s ?: '') =~ /[@?]\*?android:(?:(\w+)\/)?([\w.]+)/
    while (m.find()) if (!known(m.group(1) ?: 'attr', m.group(2))) return true
    false
}
def androidNs = 'http://schemas.android.com/apk/res/android'
def filterRes = { File src, File dst ->
    dst.deleteDir()
    int dropped = 0
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def target = new File(dst, src.toPath().relativize(f.toPath()).toString())
        target.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { target.bytes = f.bytes; return }
        def doc = DOMBuilder.parse(new StringReader(f.getText('UTF-8')), false, true)
        def root = doc.documentElement
        def drop = []
        def visit
        visit = { Element e ->
            for (int i = e.attributes.length - 1; i >= 0; i--) {
                def at = e.attributes.item(i)
                if ((at.namespaceURI == androidNs && !known('attr', at.localName)) || badRef(at.value)) { e.removeAttributeNode(at); dropped++ }
            }
            if (e.tagName == 'id' && e.parentNode == root) {      // aapt2 shorthand, aapt v1 wants <item type="id">
                e = (Element) doc.renameNode(e, null, 'item'); e.setAttribute('type', 'id')
            }
            def name = e.getAttribute('name')
            if ((e.tagName in ['attr', 'item'] && name.startsWith('android:') && !known('attr', name.substring(8))) ||
                    (e.parentNode != root && e.tagName == 'item' && badRef(e.textContent)) ||
                    (e.parentNode == root && e.tagName != 'declare-styleable' && e.tagName != 'style' && badRef(e.textContent)) ||
                    (e.tagName == 'style' && badRef(e.getAttribute('parent')))) { drop << e; return }
            def kids = e.childNodes
            for (int i = 0; i < kids.length; i++) if (kids.item(i) instanceof Element) visit((Element) kids.item(i))
        }
        visit(root)
        drop.each { it.parentNode.removeChild(it) }
        dropped += drop.size()
        target.setText(XmlUtil.serialize(root), 'UTF-8')
    }
    dropped
}
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def aaptArgs = ['-S', new File(project.basedir, 'src/main/res').path]
def appAssets = new File(project.basedir, 'src/main/assets')
if (appAssets.directory) aaptArgs += ['-A', appAssets.path]
libs.each { ga, dir ->
    def res = new File(dir, 'res')
    if (res.directory && res.list()) {
        def n = filterRes(res, new File(dir, 'res-aapt1'))
        if (n) log.info("android: $ga: dropped $n resource entries unknown to aapt v1")
        aaptArgs += ['-S', new File(dir, 'res-aapt1').path]
    }
    if (new File(dir, 'assets').directory) aaptArgs += ['-A', new File(dir, 'assets').path]
}
def gen = new File(out, 'gen'); gen.deleteDir(); gen.mkdirs()
def apk = new File(out, 'resources.ap_')
run(['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path, '-I', framework,
     *aaptArgs, '-F', apk.path, '-J', gen.path, '--output-text-symbols', out.path])

// ------------------------------------------------------------------ 4. R classes
def merged = new File(out, 'R.txt').readLines().findAll { it }
def ids = merged.collect { it.split(' ', 4) }.findAll { it[0] == 'int' && it[1] != 'styleable' }
        .collectEntries { ["${it[1]}/${it[2]}".toString(), it[3]] }
def androidAll = new URLClassLoader([arts.find { gaOf(it) == 'org.robolectric:android-all' }.file.toURI().toURL()] as URL[], (ClassLoader) null)
def frameworkAttr = { String name ->
    try { Class.forName('android.R$attr', false, androidAll).getField(name).getInt(null) } catch (NoSuchFieldException ignored) { null }
}
int nextFakeId = 0x7f7f0000                            // for symbols aapt dropped: unique, never in the table
def writeR = { String pkg, List<String> symbols, boolean constants ->
    def mod = constants ? 'public static final' : 'public static'
    def types = [:].withDefault { [] }
    def styleables = symbols.collect { it.split(' ', 4) }.findAll { it[0] == 'int[]' }.collectEntries { [it[2], []] }
    symbols.each { l ->
        def (kind, type, name, value) = l.split(' ', 4)
        if (type != 'styleable') types[type] << "$mod int $name = ${ids["$type/$name".toString()] ?: String.format('0x%08x', nextFakeId++)};"
        else if (kind == 'int') {
            def st = styleables.keySet().findAll { name.startsWith(it + '_') }.max { it.length() }
            if (st) styleables[st] << name.substring(st.length() + 1)
        }
    }
    styleables.each { st, attrs ->
        def withIds = attrs.collect { a ->
            def id = a.startsWith('android_') ? frameworkAttr(a.substring(8)) : ids["attr/$a".toString()]?.with { Integer.decode(it) }
            [a, id ?: nextFakeId++]
        }.sort { x, y -> Integer.compareUnsigned(x[1], y[1]) }
        types['styleable'] << "$mod int[] $st = { ${withIds.collect { String.format('0x%08x', it[1]) }.join(', ')} };"
        withIds.eachWithIndex { x, i -> types['styleable'] << "$mod int ${st}_${x[0]} = $i;" }
    }
    def f = new File(gen, 'r/' + pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package $pkg;\npublic final class R {\n" +
            types.collect { t, fields -> "  public static final class $t {\n    ${fields.join('\n    ')}\n  }\n" }.join('') + "}\n"
    f
}
def appPackage = new XmlSlurper().parse(manifest).@package.text()
// the app's own R class is src/main/java/.../android/R.java (fixed ids through res/values/public.xml)
def rFiles = []
libs.each { ga, dir ->
    def rtxt = new File(dir, 'R.txt'), m = new File(dir, 'AndroidManifest.xml')
    def pkg = m.exists() ? new XmlSlurper().parse(m).@package.text() : null
    if (pkg && pkg != appPackage && rtxt.length() > 0) rFiles << writeR(pkg, rtxt.readLines().findAll { it }, false)
}
def classes = new File(project.build.outputDirectory); classes.mkdirs()
def javac = ToolProvider.systemJavaCompiler
def fm = javac.getStandardFileManager(null, null, null)
if (!javac.getTask(null, fm, null, ['--release', '17', '-nowarn', '-d', classes.path], null, fm.getJavaFileObjectsFromFiles(rFiles)).call())
    throw new IllegalStateException('compiling R classes failed')

// ------------------------------------------------------------------ 5. Robolectric
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=$appPackage
"""
log.info("android: ${files.size()} libraries (${libs.size()} AARs), ${rFiles.size()} R classes, ${System.currentTimeMillis() - t0} ms")
