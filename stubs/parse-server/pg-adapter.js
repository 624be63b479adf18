// parse-server's PostgreSQL adapter with one change: an equality on an Array field, such as
// {"Master": "<settingId>"} from the app's whereEqualTo("Master", id), matches arrays holding the
// value (as on MongoDB) instead of failing in SQL. It is sent on as {"$in": [value]}, which the
// Postgres adapter matches against any array element.
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

function fixWhere(schema, where) {
  if (!schema || !schema.fields || !where || typeof where !== 'object') return where;
  const out = {};
  for (const [key, value] of Object.entries(where)) {
    const field = schema.fields[key];
    if ((key === '$or' || key === '$and' || key === '$nor') && Array.isArray(value)) {
      out[key] = value.map(w => fixWhere(schema, w));
    } else if (field && field.type === 'Array' && !key.startsWith('_') && value !== null && typeof value !== 'object') {
      out[key] = { $in: [value] };
    } else {
      out[key] = value;
    }
  }
  return out;
}

class ArrayEqualityPostgresAdapter extends PostgresStorageAdapter {
  find(className, schema, query, options) {
    return super.find(className, schema, fixWhere(schema, query), options);
  }

  count(className, schema, query, ...rest) {
    return super.count(className, schema, fixWhere(schema, query), ...rest);
  }
}

module.exports = ArrayEqualityPostgresAdapter;
