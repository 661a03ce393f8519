#!/usr/bin/env python3
"""Android build step for a Maven module (run from exec-maven-plugin in generate-sources, in the
module's folder): unzips the AARs that maven-dependency-plugin copied to target/aar, puts their classes
in target/classes (androidx.test monitor's in target/test-classes), rewrites their res/ for Debian's
aapt (aapt1-fix-aar-res.py), then makes R and the resource APK with one aapt call, and writes the
test_config.properties through which Robolectric finds them.
Usage: android_build.py OUT PACKAGE [--extra-packages a:b] [--res DIR]... [--no-r] [--raw NAME=FILE]...
(OUT: the build folder, target by default)"""
import glob, os, shutil, subprocess, sys, zipfile

args = sys.argv[1:]
out, package, extra, res_dirs, raws, make_r = args.pop(0), args.pop(0), [], ["src/main/res"], [], True
while args:
    a = args.pop(0)
    if a == "--extra-packages": extra += args.pop(0).split(":")
    elif a == "--res": res_dirs.append(args.pop(0))
    elif a == "--raw": raws.append(args.pop(0).split("=", 1))
    elif a == "--no-r": make_r = False
here = os.path.dirname(os.path.abspath(__file__))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

def extract(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.endswith("/") and not n.startswith("META-INF/") or n.endswith(".kotlin_module"):
                z.extract(n, dest)

aar_root = out + "/aar"
for aar in sorted(glob.glob(os.path.join(aar_root, "*.aar"))):
    d = aar[:-4]
    if not os.path.isdir(d):
        zipfile.ZipFile(aar).extractall(d)
    dest = out + "/test-classes" if os.path.basename(d).startswith("monitor-") else out + "/classes"
    for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
        if os.path.isfile(jar):
            extract(jar, dest)
if os.path.isdir(aar_root):
    subprocess.run([sys.executable, os.path.join(here, "aapt1-fix-aar-res.py"), aar_root], check=True)

for name, src in raws:
    raw = out + "/generated-res/raw"
    os.makedirs(raw, exist_ok=True)
    shutil.copyfile(src, os.path.join(raw, name))
    if out + "/generated-res" not in res_dirs:
        res_dirs.append(out + "/generated-res")

for d in sorted(glob.glob(os.path.join(aar_root, "*", ""))):
    if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
        res_dirs.append(os.path.join(d, "res"))
        manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        extra.append(manifest.split('package="', 1)[1].split('"', 1)[0])

os.makedirs(out, exist_ok=True)
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-I", FRAMEWORK, "-F", out + "/resources.ap_"]
for r in res_dirs:
    cmd += ["-S", r]
if make_r:
    os.makedirs(out + "/generated-sources/r", exist_ok=True)
    cmd += ["-m", "-J", out + "/generated-sources/r"]
    if extra:
        cmd += ["--extra-packages", ":".join(sorted(set(extra) - {package}))]
subprocess.run(cmd, check=True)

config = out + "/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n" % (
        os.path.abspath(out + "/resources.ap_"), os.path.abspath("src/main/AndroidManifest.xml"), package))
