#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml).

1. Stages src/main/java minus the files listed in excluded-sources.txt into target/java-src.
2. Unpacks each library aar (copied to target/aars): its classes into target/classes, its res,
   manifest package and R.txt into target/aar/<name>.
3. Patches a copy of the libraries' res for Debian's aapt (API 29 framework-res), runs aapt on the
   app's res plus the libraries' res, and writes the app's R.java, each library's R.java (from its
   R.txt, ids taken from the app's R.txt) and the resource apk.
4. Writes Robolectric's test_config.properties.
Usage: build.py PROJECT_DIR TARGET_DIR
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.miberen.mapapp"

project, target = sys.argv[1], sys.argv[2]
src = os.path.join(project, "src/main/java")
staged = os.path.join(target, "java-src")
classes = os.path.join(target, "classes")
aar_dir = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources/r")


def excluded_entries():
    entries = []
    with open(os.path.join(project, "excluded-sources.txt")) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                entries.append(line.rstrip("/"))
    return entries


def is_excluded(rel, entries):
    keep, best = True, -1
    for e in entries:
        included = e.startswith("+")
        path = e[1:] if included else e
        if (rel == path or rel.startswith(path + "/")) and len(path) > best:
            best, keep = len(path), included
    return not keep if best >= 0 else False


def stage_sources():
    entries = excluded_entries()
    wanted = set()
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            if not is_excluded(rel, entries):
                wanted.add(rel)
    for root, _, files in os.walk(staged):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), staged)
            if rel not in wanted:
                os.remove(os.path.join(root, name))
    for rel in wanted:
        a, b = os.path.join(src, rel), os.path.join(staged, rel)
        if not os.path.exists(b) or os.path.getmtime(a) > os.path.getmtime(b):
            os.makedirs(os.path.dirname(b), exist_ok=True)
            shutil.copy2(a, b)


def unpack_aars():
    libs = []
    for name in sorted(os.listdir(os.path.join(target, "aars"))):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(aar_dir, name[:-4])
        aar = os.path.join(target, "aars", name)
        if not os.path.exists(os.path.join(out, ".done")):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libdir = os.path.join(out, "libs")
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            if not re.search(r"^META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", member):
                                z.extract(member, classes)
            open(os.path.join(out, ".done"), "w").close()
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libs.append((out, package))
    return libs


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r":attr/(\w+):", out))


def patch_values(text, known, macros, fractions):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    # declare-styleable: unknown android: attrs become local ones, formats on android: attrs go
    def attr(m):
        body = m.group(1)
        name = re.search(r'name="android:(\w+)"', body)
        if not name:
            return m.group(0)
        if name.group(1) in known:
            return '<attr name="android:%s"%s' % (name.group(1), m.group(2))
        fmt = re.search(r'format="[^"]*"', body)
        return '<attr name="android_%s" %s%s' % (name.group(1), fmt.group(0) if fmt else
                                               'format="reference|integer|float|color|string|boolean"', m.group(2))
    text = re.sub(r"<attr\s([^>]*?)(\s*/?>)", attr, text)
    # style items that set unknown android: attrs
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    text = re.sub(r'<dimen name="([\w.]+)">([-\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
    for name in fractions:
        text = text.replace("@dimen/%s<" % name, "@fraction/%s<" % name).replace('"@dimen/%s"' % name, '"@fraction/%s"' % name)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    return substitute_macros(text, macros)


def substitute_macros(text, macros):
    for _ in range(3):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    return text


def stage_library_res(libs):
    known = framework_attrs()
    staged_res = os.path.join(target, "lib-res")
    if os.path.exists(os.path.join(staged_res, ".done")):
        return [os.path.join(staged_res, os.path.basename(out)) for out, _ in libs
                if os.path.isdir(os.path.join(staged_res, os.path.basename(out)))]
    shutil.rmtree(staged_res, ignore_errors=True)
    macros, fractions = {}, set()
    for out, _ in libs:
        for root, _, files in os.walk(os.path.join(out, "res")):
            for name in files:
                if name.endswith(".xml") and os.path.basename(root).startswith("values"):
                    text = open(os.path.join(root, name), encoding="utf-8").read()
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2).strip()
                    fractions.update(re.findall(r'<dimen name="([\w.]+)">[-\d.]+%</dimen>', text))
    dirs = []
    for out, _ in libs:
        res = os.path.join(out, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dest = os.path.join(staged_res, os.path.basename(out))
        for folder in os.listdir(res):
            v = re.search(r"-v(\d+)$", folder)
            if v and int(v.group(1)) >= 30:
                continue
            for name in os.listdir(os.path.join(res, folder)):
                a = os.path.join(res, folder, name)
                b = os.path.join(dest, folder, name)
                os.makedirs(os.path.dirname(b), exist_ok=True)
                if name.endswith(".xml"):
                    text = open(a, encoding="utf-8").read()
                    if folder.startswith("values"):
                        text = patch_values(text, known, macros, fractions)
                    else:
                        text = substitute_macros(text.replace('"@id/', '"@+id/'), macros)
                    open(b, "w", encoding="utf-8").write(text)
                else:
                    shutil.copy2(a, b)
        dirs.append(dest)
    open(os.path.join(staged_res, ".done"), "w").close()
    return dirs


def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, wanted, app_symbols, path):
    by_type = {}
    for (rtype, name) in wanted:
        if (rtype, name) in app_symbols:
            by_type.setdefault(rtype, []).append(name)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name in sorted(by_type[rtype]):
            jtype, value = app_symbols[(rtype, name)]
            jtype = "int[]" if jtype == "int[]" else "int"
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(lines) + "\n")


def run_aapt(lib_res, libs):
    app_res = os.path.join(project, "src/main/res")
    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    symbols_dir = os.path.join(target, "r-symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-J", gen, "--custom-package", APP_PACKAGE, "--output-text-symbols", symbols_dir,
           "-F", apk, "-S", app_res]
    for d in lib_res:
        cmd += ["-S", d]
    assets = os.path.join(project, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit("aapt failed")
    app_symbols = read_symbols(os.path.join(symbols_dir, "R.txt"))
    for out, package in libs:
        rtxt = os.path.join(out, "R.txt")
        if package != APP_PACKAGE and os.path.exists(rtxt) and os.path.getsize(rtxt):
            write_r(package, read_symbols(rtxt), app_symbols,
                    os.path.join(gen, package.replace(".", "/"), "R.java"))
    return apk, manifest, assets


def write_test_config(apk, manifest, assets):
    path = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_resources=%s\n" % os.path.join(project, "src/main/res"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


stage_sources()
libraries = unpack_aars()
write_test_config(*run_aapt(stage_library_res(libraries), libraries))
