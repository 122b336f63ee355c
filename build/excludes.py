#!/usr/bin/env python3
"""Recomputes pom.xml's <excludes>: compiles every file of src/main/java and stubs/ with javac as the pom does,
drops the files that fail and repeats until the rest compiles (a file that needs a dropped one fails next round).
Usage, from the project root after `mvn -q generate-sources`: python3 build/excludes.py [--write-pom]
Writes excluded.txt (paths relative to their source root)."""
import glob, os, re, subprocess, sys, tempfile
ROOT = os.getcwd()
for scope in ('compile', 'provided'):
    subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp-%s.txt' % scope,
                    '-Dmdep.includeScope=' + scope], check=True)
cp = open('target/cp-compile.txt').read().strip().split(':') + open('target/cp-provided.txt').read().strip().split(':')
cp = [c for c in cp if not c.endswith('.aar')] + glob.glob('target/aars/*/classes.jar') + glob.glob('target/aars/*/libs/*.jar')
def srcs(d):
    out = []
    for dp, dn, fn in os.walk(d):
        out += [os.path.join(dp, f) for f in fn if f.endswith('.java')]
    return out
main = sorted(srcs('src/main/java') + srcs('stubs'))
other = srcs('target/generated-sources/r')
excluded = set()
outdir = tempfile.mkdtemp()
os.makedirs('target/no-sourcepath', exist_ok=True)
rnd = 0
while True:
    rnd += 1
    files = [f for f in main if f not in excluded] + other
    with open('target/excludes-files.txt', 'w') as h:
        h.write('\n'.join(files))
    r = subprocess.run(['javac', '-J-Xmx8g', '-d', outdir, '-cp', ':'.join(cp), '-sourcepath', 'target/no-sourcepath', '-implicit:none', '-XDshould-stop.ifError=FLOW',
                        '-nowarn', '-Xlint:none', '-Xmaxerrs', '1000000', '-source', '8', '-target', '8', '-encoding', 'UTF-8',
                        '@target/excludes-files.txt'], capture_output=True, text=True)
    errs = r.stderr
    bad = set(m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error:', errs, re.M))
    badmain = set(b for b in bad if b.startswith('src/main/java/') or b.startswith('stubs/'))
    badother = bad - badmain
    print('round %d: %d files, %d failing main, %d failing other, rc=%d' % (rnd, len(files), len(badmain), len(badother), r.returncode), flush=True)
    if badother:
        print('errors outside src/main/java:', sorted(badother)[:30])
    if not badmain:
        if r.returncode != 0 and not badother:
            print(errs[-3000:])
        break
    excluded |= badmain
ex = sorted(f.split('/', 1)[1] if f.startswith('stubs/') else f[len('src/main/java/'):] for f in excluded)
open(ROOT + '/excluded.txt', 'w').write('\n'.join(ex) + '\n')
print('excluded', len(ex), 'of', len(main))
if '--write-pom' in sys.argv:
    s = open('pom.xml').read()
    a = s.index('<!-- EXCLUDES-BEGIN'); a = s.index('\n', a) + 1
    b = s.index('                        <!-- EXCLUDES-END')
    s = s[:a] + ''.join('                        <exclude>%s</exclude>\n' % e for e in ex) + s[b:]
    open('pom.xml', 'w').write(s)
