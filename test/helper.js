// Starts ./server.sh in a new temporary folder and makes mineflayer bots that join it.
const { spawn } = require('node:child_process');
const crypto = require('node:crypto');
const fs = require('node:fs');
const net = require('node:net');
const os = require('node:os');
const path = require('node:path');
const readline = require('node:readline');
const mineflayer = require('mineflayer');

// Resolves when an `event` passes `check`, or fails after `ms`.
function waitFor(emitter, event, check = () => true, ms = 15000) {
  return new Promise((resolve, reject) => {
    const timer = setTimeout(() => { emitter.off(event, on); reject(new Error('timed out waiting for ' + event)); }, ms);
    function on(...args) {
      if (!check(...args)) return;
      clearTimeout(timer);
      emitter.off(event, on);
      resolve(args[0]);
    }
    emitter.on(event, on);
  });
}

// The offline-mode UUID that names a player's stats file.
function uuid(name) {
  const h = crypto.createHash('md5').update('OfflinePlayer:' + name).digest();
  h[6] = (h[6] & 0x0f) | 0x30;
  h[8] = (h[8] & 0x3f) | 0x80;
  return h.toString('hex').replace(/(.{8})(.{4})(.{4})(.{4})/, '$1-$2-$3-$4-');
}

function freePort() {
  return new Promise((resolve) => {
    const s = net.createServer().listen(0, '127.0.0.1', () => {
      const { port } = s.address();
      s.close(() => resolve(port));
    });
  });
}

async function startServer() {
  const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'cstats-'));
  const port = await freePort();
  fs.writeFileSync(path.join(dir, 'server.properties'),
    `online-mode=false\nserver-ip=127.0.0.1\nserver-port=${port}\nlevel-type=FLAT\nspawn-monsters=false\n`);
  const proc = spawn(path.join(__dirname, '..', 'server.sh'), [dir], { stdio: ['pipe', 'pipe', 'inherit'] });
  const lines = readline.createInterface({ input: proc.stdout });
  const server = {
    file: (name) => path.join(dir, 'plugins', 'CStats', name),
    statsFile: (name) => server.file(`players/${uuid(name)}.yml`),
    readStats: (name) => fs.readFileSync(server.statsFile(name), 'utf8').match(/-?\d+/g).map(Number),
    console: (line) => proc.stdin.write(line + '\n'),
    log: (re, ms = 15000) => waitFor(lines, 'line', (l) => re.test(l), ms),
    // A bot that joins; `stats`, if given, are its file before it joins:
    // [exp, level, health, defense, melee, ranged, speed, healing, upgrades]
    async bot(username, stats) {
      if (stats) {
        fs.mkdirSync(server.file('players'), { recursive: true });
        fs.writeFileSync(server.statsFile(username), 'StatsArray:\n' + stats.map((v) => `- ${v}\n`).join(''));
      }
      const bot = mineflayer.createBot({ host: '127.0.0.1', port, username, version: '1.8.8' });
      await waitFor(bot, 'spawn');
      return bot;
    },
    // An experience orb of `value` that the bot picks up.
    async orb(bot, value) {
      const before = bot.experience.points;
      const picked = waitFor(bot, 'experience', () => bot.experience.points > before);
      server.console(`execute ${bot.username} ~ ~ ~ summon XPOrb ~ ~1 ~ {Value:${value}}`);
      await picked;
    },
    // Stops the server with its players still online.
    async stop() {
      if (proc.exitCode !== null) return;
      const exited = waitFor(proc, 'exit', () => true, 60000);
      server.console('stop');
      await exited;
    },
    async close() {
      await server.stop();
      fs.rmSync(dir, { recursive: true, force: true });
    },
  };
  await server.log(/Done \(/, 180000);
  server.console('gamerule naturalRegeneration false');
  return server;
}

// Sends a chat line or command and resolves with the first chat message matching `re`.
function say(bot, text, re) {
  const answer = waitFor(bot, 'messagestr', (m) => re.test(m));
  bot.chat(text);
  return answer;
}

// Chat or item text without its colour codes.
const plain = (s) => s.replace(/§./g, '');

// /cstats as text, and its numbers by name: level, exp, toLvl, health ... healing, upgrades.
// Also a round trip: what the server changed before (health, inventory) has reached the bot by its answer.
async function cstats(bot) {
  const lines = [];
  const collect = (m) => lines.push(m);
  bot.on('messagestr', collect);
  await say(bot, '/cstats', /upgrades available/);
  bot.off('messagestr', collect);
  const text = lines.join('\n');
  const n = (re) => Number(text.match(re)[1]);
  const stats = { text, level: n(/L: (\d+)/), exp: n(/ExpBank: (-?\d+)/), toLvl: n(/ExpToLvl: (\d+)/), upgrades: n(/have (\d+) upgrades/) };
  for (const m of text.matchAll(/\[(\d+)\] (\w+)/g)) stats[m[2].toLowerCase()] = Number(m[1]);
  return stats;
}

module.exports = { startServer, waitFor, say, cstats, plain };
