#!/usr/bin/env python3
"""The build's Android step, run by Maven in generate-sources (see pom.xml).

Maven resolves AARs but puts none on a class path. This tool:
1. unpacks each AAR listed in target/aar-main.txt / aar-test.txt (written by maven-dependency-plugin)
   and puts its classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test only);
2. links the app's resources, then each AAR's, with Debian's aapt (v1) into target/resources.ap_,
   assets included, writing the app's R.java to target/generated-sources/r;
3. writes one R.java per AAR package with that AAR's symbols and the final ids;
4. writes com/android/tools/test_config.properties, which Robolectric reads to find the resources.
Usage: android_prep.py <framework-res.apk>
"""
import os, re, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
AAR_DIR = os.path.join(TARGET, 'aar')
R_DIR = os.path.join(TARGET, 'generated-sources', 'r')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')


def read_classpath(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    with open(path) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack(aar):
    name = os.path.basename(aar)[:-len('.aar')]
    dest = os.path.join(AAR_DIR, name)
    stamp = os.path.join(dest, '.unpacked')
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        fix_res(os.path.join(dest, 'res'))
        open(stamp, 'w').close()
    return dest


def fix_res(res):
    """Rewrites what aapt2 accepts and aapt v1 rejects, in the unpacked copy only."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        for fname in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, fname)
            if not fname.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = text
            if folder.startswith('values'):
                new = re.sub(r'<id name=', '<item type="id" name=', new)
                new = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', new)
                new = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]*")', r'<attr \1', new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def extract_classes(dest, out_dir):
    jars = []
    if os.path.exists(os.path.join(dest, 'classes.jar')):
        jars.append(os.path.join(dest, 'classes.jar'))
    libs = os.path.join(dest, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith('.class') and not entry.startswith('META-INF/'):
                    z.extract(entry, out_dir)


def package_of(dest):
    with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def parse_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, final):
    types = {}
    for key in names:
        if key in final:
            types.setdefault(key[0], []).append((key[1], final[key]))
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(types):
        lines.append('    public static final class %s {' % rtype)
        for name, (jtype, value) in sorted(types[rtype]):
            lines.append('        public static final %s %s = %s;' % (jtype, name, value))
        lines.append('    }')
    lines.append('}')
    folder = os.path.join(R_DIR, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    framework = sys.argv[1]
    main_aars = read_classpath('aar-main.txt')
    test_aars = [a for a in read_classpath('aar-test.txt') if a not in main_aars]
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    unpacked = []
    for aar in main_aars:
        dest = unpack(aar)
        extract_classes(dest, classes)
        unpacked.append(dest)
    for aar in test_aars:
        extract_classes(unpack(aar), test_classes)

    os.makedirs(R_DIR, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', framework,
           '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for dest in unpacked:
        if os.path.isdir(os.path.join(dest, 'res')):
            cmd += ['-S', os.path.join(dest, 'res')]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', R_DIR, '--output-text-symbols', TARGET, '-F', os.path.join(TARGET, 'resources.ap_')]
    linked = subprocess.run(cmd, capture_output=True, text=True)
    for line in (linked.stdout + linked.stderr).splitlines():
        if 'nothing matches overlay file' not in line:
            print(line)
    if linked.returncode != 0:
        sys.exit('aapt failed')

    final = parse_symbols(os.path.join(TARGET, 'R.txt'))
    per_package = {}
    for dest in unpacked:
        r_txt = os.path.join(dest, 'R.txt')
        if os.path.exists(r_txt):
            per_package.setdefault(package_of(dest), set()).update(parse_symbols(r_txt))
    app_package = re.search(r'package="([^"]+)"', open(MANIFEST, encoding='utf-8').read()).group(1)
    for package, names in per_package.items():
        if package != app_package:
            write_r(package, names, final)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % MANIFEST)


if __name__ == '__main__':
    main()
