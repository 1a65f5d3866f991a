#!/usr/bin/env python3
"""Runs the converted scripts on the target GaussDB and reports which statements fail.

Started by GaussDBVerificationUtility after a migration:
    verify.py <home> <target folder> <gaussdba|gaussdbt> <log folder> [<pre-execution folder>]
The connection comes from <home>/config/gaussdb.properties and the password from the environment
variable gaussdb-password, handed on to gsql in PGPASSWORD. Scripts of the pre-execution folder
run first, then every file under <target folder>/output, in gaussdbathreadcount workers: through
gsql for gaussdba and zsql for gaussdbt, where <target folder>/rangeMapper tells which statement
holds a failing line.
Each file's result and each error go to <log folder>/dscVerify.log; a summary goes to the console.
"""
import os
import re
import subprocess
import sys
from concurrent.futures import ThreadPoolExecutor

ERROR_LINE = re.compile(r'^\S*?:(.*):(\d+): (?:ERROR|FATAL):\s*(.*)$')


def read_properties(path):
    props = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith('#') and '=' in line:
                key, value = line.split('=', 1)
                props[key.strip()] = value.strip()
    return props


def command(props, target_db, password, script):
    if target_db == 'gaussdbt':
        return ['zsql', '%s/%s@%s:%s' % (props['gaussdb-user'], password, props['gaussdb-ip'],
                                         props['gaussdb-port']), '-f', script]
    return ['gsql', '-d', props['gaussdb-name'], '-p', props['gaussdb-port'], '-U', props['gaussdb-user'],
            '-h', props['gaussdb-ip'], '-f', script]


def read_ranges(path):
    """Line ranges of the statements of one script, one 'start end' pair a line, in order."""
    ranges = []
    if os.path.isfile(path):
        with open(path, encoding='utf-8', errors='replace') as f:
            for line in f:
                found = re.findall(r'\d+', line)
                if len(found) >= 2:
                    ranges.append((int(found[-2]), int(found[-1])))
    return ranges


def run_script(props, target_db, password, script, range_file):
    proc = subprocess.run(command(props, target_db, password, script), stdout=subprocess.PIPE,
                          stderr=subprocess.STDOUT, universal_newlines=True, errors='replace',
                          env=dict(os.environ, PGPASSWORD=password))
    ranges = read_ranges(range_file) if range_file else []
    errors = []
    for line in proc.stdout.splitlines():
        match = ERROR_LINE.match(line)
        if match:
            line_no = int(match.group(2))
            where = 'line %d' % line_no
            for index, (start, end) in enumerate(ranges, 1):
                if start <= line_no <= end:
                    where = 'statement %d (lines %d-%d)' % (index, start, end)
                    break
            errors.append('%s: %s' % (where, match.group(3)))
        elif proc.returncode != 0 and ('error' in line.lower()) and not errors:
            errors.append(line.strip())
    if proc.returncode != 0 and not errors:
        errors.append('exit code %d' % proc.returncode)
    return script, errors


def scripts_under(folder):
    found = []
    for root, _, names in os.walk(folder):
        found.extend(os.path.join(root, name) for name in names)
    return sorted(found)


def main(argv):
    if len(argv) not in (5, 6):
        print('usage: verify.py <home> <target folder> <gaussdba|gaussdbt> <log folder> [<pre-execution folder>]')
        return 2
    home, target, target_db, log_folder = argv[1:5]
    props = read_properties(os.path.join(home, 'config', 'gaussdb.properties'))
    password = os.environ.get('gaussdb-password', '')
    output = os.path.join(target, 'output')
    results = []
    if len(argv) == 6:
        for script in scripts_under(argv[5]):
            results.append(('pre-execution',) + run_script(props, target_db, password, script, None))

    def verify(script):
        range_file = None
        if target_db == 'gaussdbt':
            range_file = os.path.join(target, 'rangeMapper', os.path.relpath(script, output))
        return ('output',) + run_script(props, target_db, password, script, range_file)

    with ThreadPoolExecutor(max(1, int(props.get('gaussdbathreadcount', '1')))) as pool:
        results.extend(pool.map(verify, scripts_under(output)))

    failed = 0
    with open(os.path.join(log_folder, 'dscVerify.log'), 'a', encoding='utf-8') as log:
        for kind, script, errors in results:
            status = 'FAILED' if errors else 'PASSED'
            failed += 1 if errors else 0
            log.write('%s %s %s\n' % (status, kind, script))
            for error in errors:
                log.write('    %s\n' % error)
            print('%s : %s%s' % (status, script, ' (%d errors)' % len(errors) if errors else ''))
    print('Verification completed: %d files, %d passed, %d failed. Details: %s' % (
        len(results), len(results) - failed, failed, os.path.join(log_folder, 'dscVerify.log')))
    return 1 if failed else 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))
