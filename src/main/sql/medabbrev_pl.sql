-- Source of src/main/assets/medabbrev_pl.jpg, the bundled dictionary (a plain SQLite file
-- under a .jpg name; DatabaseHelper copies it to databases/medabbrev_pl.db).
-- Rebuild after editing, from the repository root:
--   rm -f src/main/assets/medabbrev_pl.jpg && python3 -c "import sqlite3; c = sqlite3.connect('src/main/assets/medabbrev_pl.jpg'); c.executescript(open('src/main/sql/medabbrev_pl.sql', encoding='utf-8').read()); c.commit(); c.close()"
-- CONFIG 'DATABASE VERSION' must equal R.string.dbver (res/values/strings.xml); a lower value
-- there makes the app copy the asset again on every start.
-- user_version 1 matches the SQLiteOpenHelper version used by DatabaseHelper.

PRAGMA user_version = 1;

-- Locale for COLLATE LOCALIZED.
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('pl_PL');

CREATE TABLE CONFIG (KEY TEXT PRIMARY KEY, VALUE TEXT);
INSERT INTO CONFIG VALUES ('DATABASE VERSION', '3');

-- NODE_TYPE 20: letter group ('A|', ..., 'Ł|', '0-9|', 'Signs|'), own ID1, ID2 0.
-- NODE_TYPE 21: entry 'ABBREVIATION|explanation', IS_LEAF 1, ID1 of its letter group,
-- unique ID2; URL opens the entry's page (NULL: no page).
CREATE TABLE ICD (
    ID1 INTEGER NOT NULL,
    ID2 INTEGER NOT NULL,
    ID3 INTEGER DEFAULT 0,
    ID4 INTEGER DEFAULT 0,
    ID5 INTEGER DEFAULT 0,
    ID6 INTEGER DEFAULT 0,
    NODE_TYPE INTEGER NOT NULL,
    NODE_NAME TEXT NOT NULL,
    IS_LEAF INTEGER DEFAULT 0,
    FAVOURITE INTEGER DEFAULT 0,
    URL TEXT
);

-- Letter groups
INSERT INTO ICD VALUES (1, 0, 0, 0, 0, 0, 20, 'Signs|', 0, 0, NULL);
INSERT INTO ICD VALUES (2, 0, 0, 0, 0, 0, 20, '0-9|', 0, 0, NULL);
INSERT INTO ICD VALUES (3, 0, 0, 0, 0, 0, 20, 'A|', 0, 0, NULL);
INSERT INTO ICD VALUES (4, 0, 0, 0, 0, 0, 20, 'B|', 0, 0, NULL);
INSERT INTO ICD VALUES (5, 0, 0, 0, 0, 0, 20, 'C|', 0, 0, NULL);
INSERT INTO ICD VALUES (6, 0, 0, 0, 0, 0, 20, 'D|', 0, 0, NULL);
INSERT INTO ICD VALUES (7, 0, 0, 0, 0, 0, 20, 'E|', 0, 0, NULL);
INSERT INTO ICD VALUES (8, 0, 0, 0, 0, 0, 20, 'F|', 0, 0, NULL);
INSERT INTO ICD VALUES (9, 0, 0, 0, 0, 0, 20, 'G|', 0, 0, NULL);
INSERT INTO ICD VALUES (10, 0, 0, 0, 0, 0, 20, 'H|', 0, 0, NULL);
INSERT INTO ICD VALUES (11, 0, 0, 0, 0, 0, 20, 'I|', 0, 0, NULL);
INSERT INTO ICD VALUES (12, 0, 0, 0, 0, 0, 20, 'J|', 0, 0, NULL);
INSERT INTO ICD VALUES (13, 0, 0, 0, 0, 0, 20, 'K|', 0, 0, NULL);
INSERT INTO ICD VALUES (14, 0, 0, 0, 0, 0, 20, 'L|', 0, 0, NULL);
INSERT INTO ICD VALUES (15, 0, 0, 0, 0, 0, 20, 'Ł|', 0, 0, NULL);
INSERT INTO ICD VALUES (16, 0, 0, 0, 0, 0, 20, 'M|', 0, 0, NULL);
INSERT INTO ICD VALUES (17, 0, 0, 0, 0, 0, 20, 'N|', 0, 0, NULL);
INSERT INTO ICD VALUES (18, 0, 0, 0, 0, 0, 20, 'O|', 0, 0, NULL);
INSERT INTO ICD VALUES (19, 0, 0, 0, 0, 0, 20, 'P|', 0, 0, NULL);
INSERT INTO ICD VALUES (20, 0, 0, 0, 0, 0, 20, 'Q|', 0, 0, NULL);
INSERT INTO ICD VALUES (21, 0, 0, 0, 0, 0, 20, 'R|', 0, 0, NULL);
INSERT INTO ICD VALUES (22, 0, 0, 0, 0, 0, 20, 'S|', 0, 0, NULL);
INSERT INTO ICD VALUES (23, 0, 0, 0, 0, 0, 20, 'T|', 0, 0, NULL);
INSERT INTO ICD VALUES (24, 0, 0, 0, 0, 0, 20, 'U|', 0, 0, NULL);
INSERT INTO ICD VALUES (25, 0, 0, 0, 0, 0, 20, 'V|', 0, 0, NULL);
INSERT INTO ICD VALUES (26, 0, 0, 0, 0, 0, 20, 'W|', 0, 0, NULL);
INSERT INTO ICD VALUES (27, 0, 0, 0, 0, 0, 20, 'X|', 0, 0, NULL);
INSERT INTO ICD VALUES (28, 0, 0, 0, 0, 0, 20, 'Y|', 0, 0, NULL);
INSERT INTO ICD VALUES (29, 0, 0, 0, 0, 0, 20, 'Z|', 0, 0, NULL);

-- Entries
INSERT INTO ICD VALUES (1, 1, 0, 0, 0, 0, 21, '#|złamanie kości (zapis skrótowy w dokumentacji)', 1, 0, NULL);
INSERT INTO ICD VALUES (2, 2, 0, 0, 0, 0, 21, '5-FU|5-fluorouracyl, lek przeciwnowotworowy', 1, 0, 'https://pl.wikipedia.org/wiki/Fluorouracyl');
INSERT INTO ICD VALUES (3, 3, 0, 0, 0, 0, 21, 'AIDS|zespół nabytego niedoboru odporności', 1, 0, 'https://pl.wikipedia.org/wiki/AIDS');
INSERT INTO ICD VALUES (4, 4, 0, 0, 0, 0, 21, 'BMI|wskaźnik masy ciała (ang. body mass index)', 1, 0, 'https://pl.wikipedia.org/wiki/Wska%C5%BAnik_masy_cia%C5%82a');
INSERT INTO ICD VALUES (4, 5, 0, 0, 0, 0, 21, 'BP|ciśnienie tętnicze krwi (ang. blood pressure)', 1, 0, NULL);
INSERT INTO ICD VALUES (5, 6, 0, 0, 0, 0, 21, 'ChNS|choroba niedokrwienna serca', 1, 0, 'https://pl.wikipedia.org/wiki/Choroba_niedokrwienna_serca');
INSERT INTO ICD VALUES (5, 7, 0, 0, 0, 0, 21, 'CRP|białko C-reaktywne, badanie krwi w stanach zapalnych', 1, 0, 'https://pl.wikipedia.org/wiki/Bia%C5%82ko_C-reaktywne');
INSERT INTO ICD VALUES (6, 8, 0, 0, 0, 0, 21, 'DNA|kwas deoksyrybonukleinowy', 1, 0, 'https://pl.wikipedia.org/wiki/Kwas_deoksyrybonukleinowy');
INSERT INTO ICD VALUES (7, 9, 0, 0, 0, 0, 21, 'EEG|elektroencefalografia, badanie czynności elektrycznej mózgu', 1, 0, 'https://pl.wikipedia.org/wiki/Elektroencefalografia');
INSERT INTO ICD VALUES (7, 10, 0, 0, 0, 0, 21, 'EKG|elektrokardiografia, badanie czynności elektrycznej serca', 1, 0, 'https://pl.wikipedia.org/wiki/Elektrokardiografia');
INSERT INTO ICD VALUES (9, 11, 0, 0, 0, 0, 21, 'GFR|współczynnik przesączania kłębuszkowego, miara wydolności nerek', 1, 0, NULL);
INSERT INTO ICD VALUES (10, 12, 0, 0, 0, 0, 21, 'HbA1c|hemoglobina glikowana, badanie krwi u chorych na cukrzycę', 1, 0, NULL);
INSERT INTO ICD VALUES (10, 13, 0, 0, 0, 0, 21, 'HGB|hemoglobina, jej stężenie we krwi', 1, 0, NULL);
INSERT INTO ICD VALUES (10, 14, 0, 0, 0, 0, 21, 'HIV|ludzki wirus niedoboru odporności', 1, 0, 'https://pl.wikipedia.org/wiki/HIV');
INSERT INTO ICD VALUES (10, 15, 0, 0, 0, 0, 21, 'HR|częstość akcji serca (ang. heart rate)', 1, 0, NULL);
INSERT INTO ICD VALUES (11, 16, 0, 0, 0, 0, 21, 'i.m.|domięśniowo (łac. intra musculum), sposób podania leku', 1, 0, NULL);
INSERT INTO ICD VALUES (11, 17, 0, 0, 0, 0, 21, 'i.v.|dożylnie (łac. intra venam), sposób podania leku', 1, 0, NULL);
INSERT INTO ICD VALUES (15, 18, 0, 0, 0, 0, 21, 'ŁZS|łuszczycowe zapalenie stawów', 1, 0, NULL);
INSERT INTO ICD VALUES (16, 19, 0, 0, 0, 0, 21, 'MR|rezonans magnetyczny, badanie obrazowe', 1, 0, NULL);
INSERT INTO ICD VALUES (16, 20, 0, 0, 0, 0, 21, 'MRI|obrazowanie metodą rezonansu magnetycznego, badanie obrazowe', 1, 0, 'https://pl.wikipedia.org/wiki/Obrazowanie_metod%C4%85_rezonansu_magnetycznego');
INSERT INTO ICD VALUES (17, 21, 0, 0, 0, 0, 21, 'NFZ|Narodowy Fundusz Zdrowia', 1, 0, NULL);
INSERT INTO ICD VALUES (17, 22, 0, 0, 0, 0, 21, 'NZK|nagłe zatrzymanie krążenia', 1, 0, 'https://pl.wikipedia.org/wiki/Nag%C5%82e_zatrzymanie_kr%C4%85%C5%BCenia');
INSERT INTO ICD VALUES (18, 23, 0, 0, 0, 0, 21, 'OB|odczyn Biernackiego, badanie krwi (opadanie krwinek czerwonych)', 1, 0, 'https://pl.wikipedia.org/wiki/Odczyn_Biernackiego');
INSERT INTO ICD VALUES (18, 24, 0, 0, 0, 0, 21, 'OIOM|oddział intensywnej opieki medycznej', 1, 0, NULL);
INSERT INTO ICD VALUES (18, 25, 0, 0, 0, 0, 21, 'OZW|ostry zespół wieńcowy', 1, 0, 'https://pl.wikipedia.org/wiki/Ostry_zesp%C3%B3%C5%82_wie%C5%84cowy');
INSERT INTO ICD VALUES (19, 26, 0, 0, 0, 0, 21, 'PLT|liczba płytek krwi', 1, 0, NULL);
INSERT INTO ICD VALUES (19, 27, 0, 0, 0, 0, 21, 'p.o.|doustnie (łac. per os), sposób podania leku', 1, 0, NULL);
INSERT INTO ICD VALUES (19, 28, 0, 0, 0, 0, 21, 'POChP|przewlekła obturacyjna choroba płuc', 1, 0, 'https://pl.wikipedia.org/wiki/Przewlek%C5%82a_obturacyjna_choroba_p%C5%82uc');
INSERT INTO ICD VALUES (21, 29, 0, 0, 0, 0, 21, 'RBC|liczba krwinek czerwonych we krwi (erytrocyty)', 1, 0, NULL);
INSERT INTO ICD VALUES (21, 30, 0, 0, 0, 0, 21, 'RR|ciśnienie tętnicze krwi mierzone metodą Riva-Rocciego', 1, 0, 'https://pl.wikipedia.org/wiki/Ci%C5%9Bnienie_t%C4%99tnicze');
INSERT INTO ICD VALUES (21, 31, 0, 0, 0, 0, 21, 'RZS|reumatoidalne zapalenie stawów', 1, 0, 'https://pl.wikipedia.org/wiki/Reumatoidalne_zapalenie_staw%C3%B3w');
INSERT INTO ICD VALUES (22, 32, 0, 0, 0, 0, 21, 'SOR|szpitalny oddział ratunkowy', 1, 0, 'https://pl.wikipedia.org/wiki/Szpitalny_oddzia%C5%82_ratunkowy');
INSERT INTO ICD VALUES (22, 33, 0, 0, 0, 0, 21, 'SpO2|wysycenie krwi tętniczej tlenem, mierzone pulsoksymetrem', 1, 0, 'https://pl.wikipedia.org/wiki/Pulsoksymetria');
INSERT INTO ICD VALUES (23, 34, 0, 0, 0, 0, 21, 'TK|tomografia komputerowa, badanie obrazowe', 1, 0, 'https://pl.wikipedia.org/wiki/Tomografia_komputerowa');
INSERT INTO ICD VALUES (24, 35, 0, 0, 0, 0, 21, 'USG|ultrasonografia, badanie obrazowe z użyciem ultradźwięków', 1, 0, 'https://pl.wikipedia.org/wiki/Ultrasonografia');
INSERT INTO ICD VALUES (26, 36, 0, 0, 0, 0, 21, 'WBC|liczba krwinek białych we krwi (leukocyty)', 1, 0, NULL);
INSERT INTO ICD VALUES (29, 37, 0, 0, 0, 0, 21, 'ZUM|zakażenie układu moczowego', 1, 0, NULL);
