const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { startServer, waitFor, say, cstats } = require('./helper');

const defaults = 'MaxLevel: 70\nMaxHealth: 20\nMaxDefense: 20\nMaxMelee: 20\nMaxRanged: 20\nMaxSpeed: 20\nMaxHealing: 20\n'
  + 'ExpPerOrb: 2\nExpReqScale: 4\nUpgradesPerLevel: 1\nMedKitMaterial: nether_brick_item\n';
const start = [0, 1, 0, 0, 0, 0, 0, 0, 0];
let server;
test.before(async () => { server = await startServer(); });
test.after(() => server.close());
async function reload() {
  const reloaded = server.log(/Reload complete/);
  server.console('reload');
  await reloaded;
}

test('joining writes the start stats, quitting saves them, a returning player has them', async () => {
  let bot = await server.bot('Newbie');
  assert.deepStrictEqual(server.readStats('Newbie'), start);
  await server.orb(bot, 20);
  const left = server.log(/Newbie left the game/);
  bot.quit();
  await left;
  assert.deepStrictEqual(server.readStats('Newbie'), [40, 1, 0, 0, 0, 0, 0, 0, 0]);
  bot = await server.bot('Newbie');
  assert.strictEqual((await cstats(bot)).exp, 40);
  bot.quit();
});

test('/cstats shows name, level, exp and the six stats', async () => {
  const bot = await server.bot('Viewer');
  const { text, ...stats } = await cstats(bot);
  assert.match(text, /\[ Viewer \] --- \[ L: 1 \]/);
  assert.deepStrictEqual(stats, { level: 1, exp: 0, toLvl: 28, upgrades: 0,
    health: 0, defense: 0, melee: 0, ranged: 0, speed: 0, healing: 0 });
  bot.quit();
});

test('/cstats reset brings the start values back', async () => {
  const bot = await server.bot('Resetter', [50, 3, 1, 2, 3, 4, 5, 6, 2]);
  assert.strictEqual((await cstats(bot)).level, 3);
  await say(bot, '/cstats reset', /Your stats have been reset\./);
  const { text, ...stats } = await cstats(bot);
  assert.deepStrictEqual(stats, { level: 1, exp: 0, toLvl: 28, upgrades: 0,
    health: 0, defense: 0, melee: 0, ranged: 0, speed: 0, healing: 0 });
  bot.quit();
});

test('the first start writes the defaults; reload reads a changed setting and keeps online stats', async () => {
  assert.strictEqual(fs.readFileSync(server.file('config.yml'), 'utf8'), defaults);
  const bot = await server.bot('Reloader');
  await server.orb(bot, 20);
  fs.writeFileSync(server.file('config.yml'), defaults.replace('ExpReqScale: 4', 'ExpReqScale: 5'));
  await reload();
  const stats = await cstats(bot);
  assert.strictEqual(stats.toLvl, 35);
  assert.strictEqual(stats.exp, 40);
});

test('a player online when the plugin is first installed starts at the start values', async () => {
  const bot = await server.bot('Early');
  const jar = server.file('../charstats-1.0.jar');
  fs.renameSync(jar, jar + '.off');
  await reload();
  fs.rmSync(server.statsFile('Early'));
  fs.renameSync(jar + '.off', jar);
  await reload();
  assert.strictEqual((await cstats(bot)).level, 1);
  assert.deepStrictEqual(server.readStats('Early'), start);
  bot.quit();
});

test('stop saves the stats of players still online', async () => {
  const bot = await server.bot('Stayer');
  await server.orb(bot, 10);
  await server.stop();
  assert.deepStrictEqual(server.readStats('Stayer'), [20, 1, 0, 0, 0, 0, 0, 0, 0]);
});
