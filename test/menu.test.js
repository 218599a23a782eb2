const test = require('node:test');
const assert = require('node:assert');
const { startServer, waitFor, say, cstats, plain } = require('./helper');

let server;
test.before(async () => { server = await startServer(); });
test.after(() => server.close());

function open(bot) {
  const opened = waitFor(bot, 'windowOpen');
  bot.chat('/levelstats');
  return opened;
}
// The server answers a click by opening the menu anew.
function click(bot, slot) {
  const reopened = waitFor(bot, 'windowOpen');
  bot.clickWindow(slot, 0, 0).catch(() => {});
  return reopened;
}
const lore = (win, slot) => plain(win.slots[slot].customLore.join('|'));
// The Jump effect and the walk speed (the abilities packet holds half of it) that the server sends, once `ready()`.
const jump = (bot, amplifier, ready = () => true) => waitFor(bot, 'entityEffect',
  (e, eff) => ready() && e === bot.entity && eff.id === 8 && eff.amplifier === amplifier);
const walkSpeed = (bot, speed, ready = () => true) => waitFor(bot._client, 'abilities',
  (p) => ready() && Math.abs(p.walkingSpeed * 2 - (0.2 + 0.015 * speed)) < 1e-4);

test('a picked-up orb adds its value x ExpPerOrb to ExpBank', async () => {
  const bot = await server.bot('Banker');
  await server.orb(bot, 5);
  assert.strictEqual((await cstats(bot)).exp, 10);
  bot.quit();
});

test('/absorb gives ExpBank / 3 back as experience and empties the bank', async () => {
  const bot = await server.bot('Absorber', [31, 1, 0, 0, 0, 0, 0, 0, 0]);
  const before = bot.experience.points;
  const gained = waitFor(bot, 'experience', () => bot.experience.points > before);
  await say(bot, '/absorb', /Experience absorbed!/);
  await gained;
  assert.strictEqual(bot.experience.points - before, 10);
  assert.strictEqual((await cstats(bot)).exp, 0);
  bot.quit();
});

test('/levelstats shows the head, the spacers and the six stats', async () => {
  const bot = await server.bot('Viewer', [0, 3, 1, 2, 3, 4, 5, 6, 7]);
  const win = await open(bot);
  assert.match(win.title, /Apply Upgrades \.\.\. \(no undo!\)/);
  assert.strictEqual(win.inventoryStart, 9);
  assert.strictEqual(lore(win, 0), 'L: 3|Level Up [144xp]');
  assert.deepStrictEqual([1, 8].map((s) => win.slots[s].name), ['stained_glass_pane', 'stained_glass_pane']);
  assert.deepStrictEqual([2, 3, 4, 5, 6, 7].map((s) => plain(win.slots[s].customName) + '|' + lore(win, s)),
    ['Health', 'Defense', 'Melee', 'Ranged', 'Speed', 'Healing'].map((n, i) => `${n}|Current: ${i + 1}|Apply Upgrade [7]`));
  bot.quit();
});

test('the head levels up with enough exp, not without, not past MaxLevel, and stays in the menu', async () => {
  const bot = await server.bot('Climber', [30, 1, 0, 0, 0, 0, 0, 0, 0]);
  await open(bot);
  const win = await click(bot, 0);
  assert.strictEqual(lore(win, 0), 'L: 2|Level Up [76xp]');
  assert.strictEqual(lore(win, 2), 'Current: 0|Apply Upgrade [1]');
  assert.strictEqual(win.selectedItem, null);
  assert.deepStrictEqual(bot.inventory.items(), []);
  const stats = await cstats(bot);
  assert.deepStrictEqual([stats.exp, stats.level, stats.upgrades, stats.toLvl], [2, 2, 1, 76]);

  await open(bot);
  await Promise.all([waitFor(bot, 'messagestr', (m) => m === 'Not enough exp!'), click(bot, 0)]);

  const top = await server.bot('Topper', [99999, 70, 0, 0, 0, 0, 0, 0, 0]);
  await open(top);
  await Promise.all([waitFor(top, 'messagestr', (m) => m === 'You are at the maximum level!'), click(top, 0)]);
  bot.quit();
  top.quit();
});

test('each stat item spends an upgrade on its stat; health raises max health', async () => {
  const bot = await server.bot('Spender', [0, 1, 0, 0, 0, 0, 0, 0, 6]);
  let win = await open(bot);
  const healed = waitFor(bot, 'health', () => bot.health === 21);
  for (let slot = 2; slot <= 7; slot++) {
    win = await click(bot, slot);
    assert.strictEqual(lore(win, slot), `Current: 1|Apply Upgrade [${7 - slot}]`);
  }
  await healed;
  assert.strictEqual(bot.entity.attributes['generic.maxHealth'].value, 21);
  await Promise.all([waitFor(bot, 'messagestr', (m) => m === 'No upgrades available!'), click(bot, 3)]);

  const maxed = await server.bot('Maxed', [0, 1, 0, 20, 0, 0, 0, 0, 1]);
  await open(maxed);
  await Promise.all([waitFor(maxed, 'messagestr', (m) => m === 'Stat is maxed!'), click(maxed, 3)]);
  assert.strictEqual((await cstats(maxed)).upgrades, 1);
  bot.quit();
  maxed.quit();
});

test('speed sets the walk speed, Jump I from 40% and Jump II above 75% of MaxSpeed', async () => {
  for (const [speed, amplifier] of [[7, 0], [15, 1]]) {
    const name = 'Sprinter' + speed;
    const bot = await server.bot(name, [0, 1, 0, 0, 0, 0, speed, 0, 1]);
    await open(bot);
    await Promise.all([walkSpeed(bot, speed + 1), jump(bot, amplifier), click(bot, 6)]);
    bot.quit();
  }
});

test('walk speed and jump come back after a respawn', async () => {
  const bot = await server.bot('Runner', [0, 1, 0, 0, 0, 0, 16, 0, 0]);
  let respawned = false;
  bot._client.on('respawn', () => { respawned = true; });
  const applied = Promise.all([walkSpeed(bot, 16, () => respawned), jump(bot, 1, () => respawned)]);
  server.console('kill Runner');
  await applied;
  bot.quit();
});
