# Builds src/main/res/raw/citydb, the SQLite file AddCityActivity copies and searches, from the
# plain list src/main/res/raw/city (lines "nameid name py"). Table as CityDBAdapter creates it.
# Run from the project root: python3 tools/citydb.py
import os, sqlite3

db = 'src/main/res/raw/citydb'
if os.path.exists(db):
	os.remove(db)
con = sqlite3.connect(db)
con.execute('create table city (_id integer primary key autoincrement, '
	'nameid text not null, name text not null, py text not null)')
for line in open('src/main/res/raw/city', encoding='utf-8'):
	fields = line.split()
	if len(fields) >= 3:
		con.execute('insert into city (nameid, name, py) values (?, ?, ?)', fields[:3])
con.commit()
con.close()
