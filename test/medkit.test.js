const test = require('node:test');
const assert = require('node:assert');
const { startServer, waitFor, say, cstats, plain } = require('./helper');

let server;
test.before(async () => { server = await startServer(); });
test.after(() => server.close());

const isMedkit = (item) => item.name === 'netherbrick' && plain(item.customName) === 'MedKit' && plain(item.customLore[0]) === '[+]';
const medkits = (bot) => bot.inventory.items().filter(isMedkit).reduce((n, item) => n + item.count, 0);
const inventory = (bot, check) => waitFor(bot.inventory, 'updateSlot', () => check());

async function op(name) {
  const opped = server.log(new RegExp(`Opped ${name}`));
  server.console('op ' + name);
  await opped;
}
// Runs `act` until `target` loses health (a player can't be hurt for 3 s after joining); answers the first loss,
// as a hit that kills is followed by a respawn.
async function hurt(target, act) {
  const before = target.health;
  let after;
  for (let i = 0; i < 10; i++) {
    const hit = waitFor(target, 'health', () => (after = target.health) < before, 1000).then(() => true, () => false);
    await act();
    if (await hit) return before - after;
  }
  throw new Error(target.username + ' was not hurt');
}
const harm = (bot) => hurt(bot, () => server.console(`effect ${bot.username} 7 1 1`)); // instant damage II: 12
async function meet(bot, other) {
  const moved = waitFor(bot, 'forcedMove');
  server.console(`tp ${bot.username} ${other.username}`);
  await moved;
}
const punch = (attacker, target) => hurt(target, () => attacker.attack(attacker.players[target.username].entity));

test('/cstats medkit gives ops one, the amount or at most 64; a bad amount or no permission gives none', async () => {
  const bot = await server.bot('Medic');
  await op('Medic');
  for (const [command, total] of [['/cstats medkit', 1], ['/cstats medkit 3', 4], ['/cstats medkit 100', 68]]) {
    const given = inventory(bot, () => medkits(bot) === total);
    bot.chat(command);
    await given;
  }
  await say(bot, '/cstats medkit x', /^Invalid! \(\/cstats medkit <optional amount>\)$/);

  const other = await server.bot('NotOp');
  other.chat('/cstats medkit');
  await cstats(other);
  assert.deepStrictEqual(other.inventory.items(), []);
  bot.quit();
  other.quit();
});

test('the four ingredients craft a medkit that heals', async () => {
  const bot = await server.bot('Crafter');
  for (const item of ['magma_cream', 'flint', 'red_flower', 'wool']) server.console(`give Crafter minecraft:${item}`);
  await inventory(bot, () => bot.inventory.items().length === 4);
  const crafted = inventory(bot, () => bot.inventory.slots[0] && isMedkit(bot.inventory.slots[0]));
  for (const [i, item] of bot.inventory.items().entries()) await bot.moveSlotItem(item.slot, i + 1);
  await crafted;
  await bot.moveSlotItem(0, 36);
  await harm(bot);
  await cstats(bot);
  const healed = waitFor(bot, 'health', () => bot.health === 13);
  bot.activateItem();
  await healed;
  assert.strictEqual(medkits(bot), 0);
  bot.quit();
});

test('a medkit heals its holder 5 + healing, up to max health, and is used up; not at full health', async () => {
  const bot = await server.bot('Patient', [0, 1, 0, 0, 0, 0, 0, 2, 0]);
  await op('Patient');
  const given = inventory(bot, () => medkits(bot) === 3);
  bot.chat('/cstats medkit 3');
  await given;
  await harm(bot);
  await cstats(bot);
  for (const [answer, health, left] of [['Healed yourself by 7.0', 15, 2], ['Fully healed yourself.', 20, 1], ["You don't need that.", 20, 1]]) {
    const said = waitFor(bot, 'messagestr', (m) => m === answer);
    bot.activateItem();
    await said;
    await cstats(bot);
    assert.strictEqual(bot.health, health);
    assert.strictEqual(medkits(bot), left);
  }
  bot.quit();
});

test('sneaking heals another player 5 + healing and tells both; not at their full health', async () => {
  const doc = await server.bot('Doc', [0, 1, 0, 0, 0, 0, 0, 1, 0]);
  await op('Doc');
  const patient = await server.bot('Hurt');
  const given = inventory(doc, () => medkits(doc) === 3);
  doc.chat('/cstats medkit 3');
  await given;
  await meet(doc, patient);
  doc.setControlState('sneak', true);
  const heal = async (docSays, patientSays) => {
    await Promise.all([waitFor(doc, 'messagestr', (m) => m === docSays),
      patientSays && waitFor(patient, 'messagestr', (m) => m === patientSays), doc.activateEntity(doc.players.Hurt.entity)]);
    await Promise.all([cstats(doc), cstats(patient)]);
  };
  await heal("They don't need that.");
  assert.strictEqual(medkits(doc), 3);
  await harm(patient);
  await heal('Healed Hurt by 6.0.', 'Healed by Doc. [6.0]');
  assert.strictEqual(patient.health, 14);
  await heal('Fully healed Hurt.', 'Fully healed by Doc.');
  assert.strictEqual(patient.health, 20);
  assert.strictEqual(medkits(doc), 1);
  doc.quit();
  patient.quit();
});

test('a punch deals 1 + 0.5 x melee', async () => {
  const fighter = await server.bot('Fighter', [0, 1, 0, 0, 4, 0, 0, 0, 0]);
  const dummy = await server.bot('Dummy');
  await meet(fighter, dummy);
  assert.strictEqual(await punch(fighter, dummy), 3);
  fighter.quit();
  dummy.quit();
});

test('an arrow deals 0.75 x ranged more than a plain arrow can', async () => {
  const archer = await server.bot('Archer', [0, 1, 0, 0, 0, 20, 0, 0, 0]);
  const mark = await server.bot('Mark');
  server.console('give Archer bow');
  server.console('give Archer arrow 16');
  await inventory(archer, () => archer.inventory.items().length === 2);
  await meet(mark, archer);
  const moved = waitFor(archer, 'forcedMove');
  server.console('tp Archer ~8 ~ ~');
  await moved;
  await archer.equip(archer.inventory.items().find((i) => i.name === 'bow'), 'hand');
  const damage = await hurt(mark, async () => {
    await archer.lookAt(archer.players.Mark.entity.position.offset(0, 1.2, 0), true);
    archer.activateItem();
    await new Promise((r) => setTimeout(r, 1200));
    archer.deactivateItem();
  });
  assert.ok(damage > 10, `arrow took ${damage}`);
  archer.quit();
  mark.quit();
});

test('defense takes 0.8 x defense / MaxDefense of the damage away', async () => {
  const fighter = await server.bot('Puncher');
  const tank = await server.bot('Tank', [0, 1, 0, 10, 0, 0, 0, 0, 0]);
  await meet(fighter, tank);
  assert.ok(Math.abs(await punch(fighter, tank) - 0.6) < 1e-4);
  fighter.quit();
  tank.quit();
});
