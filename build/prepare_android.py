#!/usr/bin/env python3
"""Android build step run by Maven (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars, packages the app's and the
libraries' resources with Debian's aapt (R.java for every package, and the resource apk that
Robolectric loads), lays target/src-main with the sources not named in build/not-yet-built.txt,
and writes target/android.properties with the class paths the Kotlin and Surefire steps take.

Usage: prepare_android.py MAIN_CLASSPATH TEST_CLASSPATH
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
APP_PACKAGE = "com.welvator.app"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def unpack_aars():
    jars, libs = [], []
    aar_dir = os.path.join(TARGET, "aars")
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(TARGET, "aar", name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(out)
            mend_library_res(os.path.join(out, "res"))
        lib_jars = os.path.join(out, "libs")
        extra = sorted(os.path.join(lib_jars, j) for j in os.listdir(lib_jars)) if os.path.isdir(lib_jars) else []
        jars += [j for j in [os.path.join(out, "classes.jar")] + extra if j.endswith(".jar") and os.path.isfile(j)]
        libs.append(out)
    return jars, libs


def mend_library_res(res):
    """aapt v1 with the API 29 framework cannot read a few newer forms in the libraries' values."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding="utf-8").read()
            mended = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            mended = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", mended)
            if mended != text:
                open(path, "w", encoding="utf-8").write(mended)


def library_package(lib):
    manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def merge_manifest(libs):
    """The app's manifest with the libraries' activities and permissions, as Gradle's merger would."""
    app = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    permissions, activities = [], []
    for lib in libs:
        text = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        text = text.replace("${applicationId}", APP_PACKAGE)
        for m in re.finditer(r"<uses-permission\b[^>]*/>", text):
            name = re.search(r'android:name="([^"]+)"', m.group(0)).group(1)
            if f'"{name}"' not in app:
                permissions.append(m.group(0))
        activities += re.findall(r"<activity\b[^>]*/>|<activity\b.*?</activity>", text, re.S)
    app = app.replace("<application", "\n".join(permissions) + "\n    <application", 1)
    app = app.replace("</application>", "\n".join(activities) + "\n    </application>", 1)
    path = os.path.join(TARGET, "AndroidManifest.xml")
    open(path, "w", encoding="utf-8").write(app)
    return path


def run_aapt(libs):
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    packages, res_dirs = [], []
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(library_package(lib))
        if os.path.isdir(os.path.join(lib, "res")):
            res_dirs.append(os.path.join(lib, "res"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", merge_manifest(libs), "-I", FRAMEWORK, "-J", r_dir,
           "-F", os.path.join(TARGET, "resources.ap_"), "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    for dirpath, _, files in os.walk(r_dir):
        for f in files:
            path = os.path.join(dirpath, f)
            text = open(path, encoding="utf-8").read()
            m = re.search(r"public static int ColorStateListItem_lStar=(\d+);", text)
            if m and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(m.group(0), m.group(0) +
                                    f"\n        public static int ColorStateListItem_android_lStar={m.group(1)};")
                open(path, "w", encoding="utf-8").write(text)


def lay_sources():
    src = os.path.join(ROOT, "src/main/java")
    out = os.path.join(TARGET, "src-main")
    shutil.rmtree(out, ignore_errors=True)
    pending = set()
    listing = os.path.join(ROOT, "build/not-yet-built.txt")
    if os.path.isfile(listing):
        pending = {l.strip() for l in open(listing) if l.strip() and not l.startswith("#")}
    # stubs/ holds the stand-ins for outside code (each file says what it stands in for).
    for root in (src, os.path.join(ROOT, "stubs")):
        for dirpath, _, files in os.walk(root):
            for f in files:
                rel = os.path.relpath(os.path.join(dirpath, f), root)
                if rel in pending or not f.endswith((".kt", ".java")):
                    continue
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                os.symlink(os.path.join(dirpath, f), os.path.join(out, rel))
    os.makedirs(out, exist_ok=True)


def main():
    main_cp, test_cp = sys.argv[1], sys.argv[2]
    jars, libs = unpack_aars()
    run_aapt(libs)
    lay_sources()
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=" + os.path.join(TARGET, "resources.ap_") + "\n")
    with open(os.path.join(TARGET, "android.properties"), "w") as f:
        f.write("main.classpath=" + os.pathsep.join([main_cp] + jars) + "\n")
        f.write("test.classpath=" + os.pathsep.join([test_cp] + jars) + "\n")
        f.write("aar.jars=" + ",".join(jars) + "\n")


if __name__ == "__main__":
    main()
