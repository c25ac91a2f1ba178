-- The bus network: stops, lines, their sublines and each subline's stops in order.
-- InfoDatabaseHelper runs this script, one statement per line, when it creates info.db.
CREATE TABLE stops (id INTEGER PRIMARY KEY, name TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE lines (line TEXT PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE sublines (id INTEGER PRIMARY KEY, line TEXT NOT NULL REFERENCES lines(line), name TEXT NOT NULL);
CREATE TABLE subline_stops (subline INTEGER NOT NULL REFERENCES sublines(id), seq INTEGER NOT NULL, stop INTEGER NOT NULL REFERENCES stops(id), PRIMARY KEY (subline, seq));
INSERT INTO stops VALUES (1, 'Estaciones', 43.4590, -3.8100);
INSERT INTO stops VALUES (2, 'Ayuntamiento', 43.4627, -3.8096);
INSERT INTO stops VALUES (3, 'Puertochico', 43.4636, -3.8027);
INSERT INTO stops VALUES (4, 'Sardinero', 43.4720, -3.7810);
INSERT INTO stops VALUES (5, 'Valdecilla', 43.4560, -3.8270);
INSERT INTO stops VALUES (6, 'Cuatro Caminos', 43.4580, -3.8200);
INSERT INTO stops VALUES (7, 'Cueto', 43.4800, -3.7950);
INSERT INTO stops VALUES (8, 'Universidad', 43.4700, -3.8000);
INSERT INTO stops VALUES (9, 'Castilla-Hermida', 43.4540, -3.8150);
INSERT INTO lines VALUES ('1', 'Valdecilla - Sardinero');
INSERT INTO lines VALUES ('2', 'Castilla-Hermida - Cueto');
INSERT INTO lines VALUES ('3', 'Sardinero - Cueto');
INSERT INTO sublines VALUES (11, '1', 'Valdecilla - Sardinero');
INSERT INTO sublines VALUES (12, '1', 'Sardinero - Valdecilla');
INSERT INTO sublines VALUES (21, '2', 'Castilla-Hermida - Cueto');
INSERT INTO sublines VALUES (22, '2', 'Cueto - Castilla-Hermida');
INSERT INTO sublines VALUES (31, '3', 'Sardinero - Cueto');
INSERT INTO subline_stops VALUES (11, 1, 5), (11, 2, 6), (11, 3, 1), (11, 4, 2), (11, 5, 3), (11, 6, 4);
INSERT INTO subline_stops VALUES (12, 1, 4), (12, 2, 3), (12, 3, 2), (12, 4, 1), (12, 5, 6), (12, 6, 5);
INSERT INTO subline_stops VALUES (21, 1, 9), (21, 2, 1), (21, 3, 2), (21, 4, 8), (21, 5, 7);
INSERT INTO subline_stops VALUES (22, 1, 7), (22, 2, 8), (22, 3, 2), (22, 4, 1), (22, 5, 9);
INSERT INTO subline_stops VALUES (31, 1, 4), (31, 2, 8), (31, 3, 7);
