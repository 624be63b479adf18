// Cloud functions the app calls: deleteObjects and sendPush.
// Rows refer to each other by objectId strings (Setting, ParentSetting, Parent, Owner), except
// Forum.Owner and Comments.Owner, which hold a _User pointer.
const M = { useMasterKey: true };

async function findAll(className, build) {
  const q = new Parse.Query(className);
  build(q);
  return q.findAll(M);
}

async function destroy(objects) {
  if (objects.length) await Parse.Object.destroyAll(objects, M);
}

function ownerId(obj) {
  const owner = obj.get('Owner');
  return owner && typeof owner === 'object' ? owner.id : owner;
}

// True when the user is Master of the setting (its id is in the user's RPGRole Master list).
async function isMaster(user, settingId) {
  const roles = await findAll('RPGRole', q => {
    q.equalTo('Owner', user.id);
    q.equalTo('Master', settingId);
  });
  return roles.length > 0;
}

async function mayDelete(user, obj, settingId) {
  return ownerId(obj) === user.id || (settingId ? await isMaster(user, settingId) : false);
}

// A map Marker and everything under it: markers whose QueryString is the map's or starts with
// the map's followed by "|", plus their attachments.
async function deleteMapTree(queryString) {
  const markers = (await findAll('Marker', q => q.startsWith('QueryString', queryString)))
    .filter(m => m.get('QueryString') === queryString || m.get('QueryString').startsWith(queryString + '|'));
  const ids = markers.map(m => m.id);
  await destroy(await findAll('Attachments', q => q.containedIn('Parent', ids)));
  await destroy(markers);
}

// A forum topic (ForumContent) with its Comments.
async function deleteTopics(topics) {
  const ids = topics.map(t => t.id);
  await destroy(await findAll('Comments', q => q.containedIn('Parent', ids)));
  await destroy(topics);
}

async function get(className, objectId) {
  if (!objectId) return null;
  return new Parse.Query(className).get(objectId, M).catch(() => null);
}

Parse.Cloud.define('deleteObjects', async request => {
  const user = request.user;
  if (!user) return '401|Not logged in';
  const p = request.params;
  switch (Number(p.deleteType)) {
    case 1: { // a campaign: the Settings row and everything that belongs to it
      const setting = await get('Settings', p.settingId);
      if (!setting) return '404|Object not found';
      if (!(await isMaster(user, setting.id))) return '403|Only the Master can delete this campaign';
      const sid = setting.id;
      await destroy(await findAll('Comments', q => q.equalTo('Setting', sid)));
      await destroy(await findAll('ForumContent', q => q.equalTo('Setting', sid)));
      await destroy(await findAll('Forum', q => q.equalTo('Setting', sid)));
      await destroy(await findAll('Attachments', q => q.equalTo('Setting', sid)));
      await destroy(await findAll('Marker', q => q.equalTo('ParentSetting', sid)));
      await destroy(await findAll('PinSetting', q => q.equalTo('Setting', sid)));
      await destroy(await findAll('Group', q => q.equalTo('Setting', sid)));
      const roles = await Parse.Query.or(
        new Parse.Query('RPGRole').equalTo('Master', sid),
        new Parse.Query('RPGRole').equalTo('Party', sid)).findAll(M);
      for (const role of roles) {
        role.remove('Master', sid);
        role.remove('Party', sid);
      }
      if (roles.length) await Parse.Object.saveAll(roles, M);
      await setting.destroy(M);
      return '200|Deleted';
    }
    case 2: { // a marker with its attachments; a map marker also takes everything under it
      const marker = await get('Marker', p.objectId);
      if (!marker) return '404|Object not found';
      if (!(await mayDelete(user, marker, marker.get('ParentSetting')))) return '403|You cannot delete this marker';
      const qs = marker.get('QueryString');
      if (marker.get('IsMap') && qs && qs.endsWith('|' + marker.id)) {
        await deleteMapTree(qs);
      } else {
        await destroy(await findAll('Attachments', q => q.equalTo('Parent', marker.id)));
        await marker.destroy(M);
      }
      return '200|Deleted';
    }
    case 3: { // a map: every marker whose QueryString starts with the map's
      const qs = p.queryString;
      if (!qs) return '404|Object not found';
      // The map's own id is the last part of its QueryString.
      const map = await get('Marker', qs.split('|').pop());
      if (!map || map.get('QueryString') !== qs) return '404|Object not found';
      if (!(await mayDelete(user, map, map.get('ParentSetting')))) return '403|You cannot delete this map';
      await deleteMapTree(qs);
      return '200|Deleted';
    }
    case 4: { // a forum topic and its comments
      const topic = await get('ForumContent', p.objectId);
      if (!topic) return '404|Object not found';
      if (!(await mayDelete(user, topic, topic.get('Setting')))) return '403|You cannot delete this topic';
      await deleteTopics([topic]);
      return '200|Deleted';
    }
    case 5: { // a board with its topics and their comments
      const forum = await get('Forum', p.objectId);
      if (!forum) return '404|Object not found';
      if (!(await mayDelete(user, forum, forum.get('Setting')))) return '403|You cannot delete this board';
      await deleteTopics(await findAll('ForumContent', q => q.equalTo('Parent', forum.id)));
      await forum.destroy(M);
      return '200|Deleted';
    }
    default:
      return '400|Unknown deleteType';
  }
});

Parse.Cloud.define('sendPush', async request => {
  const p = request.params;
  const channels = Array.isArray(p.channels) ? p.channels : [p.channels];
  await Parse.Push.send({
    channels,
    data: { title: p.title, alert: p.msg, type: p.type, objectId: p.objectId, settingId: p.settingId },
  }, M);
  return '200|sent';
});
