#!/bin/sh
# Starts a local SSH server for SftpUrlResourceTest (run as root on Debian): user sftptest/sftptest,
# password login on localhost:2222. Idempotent: a second run leaves the running server alone.
set -e
command -v /usr/sbin/sshd >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null; }
mkdir -p /run/sshd
ssh-keygen -A >/dev/null
id sftptest >/dev/null 2>&1 || useradd -m -s /bin/sh sftptest
echo 'sftptest:sftptest' | chpasswd
# Debian 12's OpenSSH defaults negotiate with jsch 0.1.55 (ecdh-sha2-nistp256 kex, ecdsa-sha2-nistp256 host key).
cat > /tmp/sftp-test-sshd_config <<'CONF'
Port 2222
ListenAddress 127.0.0.1
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
PidFile /run/sshd-sftp-test.pid
Subsystem sftp internal-sftp
CONF
[ -f /run/sshd-sftp-test.pid ] && kill -0 "$(cat /run/sshd-sftp-test.pid)" 2>/dev/null || /usr/sbin/sshd -f /tmp/sftp-test-sshd_config
# The stand-in's jsch checks the host key against ~/.ssh/known_hosts of the user running the tests.
H=$(getent passwd "$(id -un)" | cut -d: -f6) # Java's user.home
mkdir -p "$H/.ssh"
ssh-keygen -F '[localhost]:2222' -f "$H/.ssh/known_hosts" >/dev/null 2>&1 || ssh-keyscan -p 2222 -t ecdsa localhost 2>/dev/null >> "$H/.ssh/known_hosts"
