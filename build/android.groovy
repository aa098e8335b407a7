// Runs at initialize (gmavenplus). Maven puts no AAR on a class path, so for each resolved AAR this
// extracts classes.jar, res/, R.txt and AndroidManifest.xml under target/aar, points the artifact at
// its classes.jar, links the app's and the AARs' resources with Debian's aapt into R classes and
// resources.ap_, writes Robolectric's test_config.properties, and makes the stand-in backend's
// localhost certificate.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def build = new File(project.build.directory)
def base = project.basedir
def aarRoot = new File(build, 'aar')
def resDirs = []
def packages = []

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def out = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.baseVersion}")
    def jar = new File(out, 'classes.jar')
    if (!jar.exists()) {
        out.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { e ->
                !e.directory && (e.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || e.name.startsWith('res/'))
            }.each { e ->
                def f = new File(out, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        // Debian's aapt is aapt1 and links against API 29.
        if (new File(out, 'res').exists()) new File(out, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .readLines().findAll { !it.contains('android:lStar') }.join('\n')
                if (fixed != text) f.setText(fixed, 'UTF-8')
            }
        }
    }
    a.file = jar
    a.artifactHandler = jarHandler
    def rTxt = new File(out, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0 && new File(out, 'res').exists()) {
        resDirs << new File(out, 'res')
        packages << (new File(out, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def run(List<String> command) {
    def process = new ProcessBuilder(command).redirectErrorStream(true).start()
    def output = process.inputStream.text
    if (process.waitFor() != 0) throw new IllegalStateException("${command[0]} failed:\n$output")
}

def gen = new File(build, 'generated-sources/r')
def apk = new File(build, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
gen.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', manifest.path, '-I', project.properties['framework.res'],
            '-J', gen.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { aapt += ['-S', it.path] }
if (packages) aapt += ['--extra-packages', packages.join(':')]
run(aapt)
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=com.bradavio.drmx.samples.phone
"""

def keystore = new File(project.properties['stub.keystore'])
if (!keystore.exists()) {
    keystore.parentFile.mkdirs()
    run([new File(System.getProperty('java.home'), 'bin/keytool').path, '-genkeypair', '-alias', 'localhost',
         '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650', '-dname', 'CN=localhost',
         '-ext', 'SAN=dns:localhost,ip:127.0.0.1', '-storetype', 'PKCS12', '-keystore', keystore.path,
         '-storepass', 'changeit', '-keypass', 'changeit'])
}
