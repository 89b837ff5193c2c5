-- Sample conference program (made up): 3 days, 12 sessions, 25 papers, 20 persons.
-- This one file builds src/main/assets/db.db (asset mode) and is what download mode fetches
-- as config_db_filename (statements split on ";\n", so no ";" ends a line inside a string).
-- Rebuild: rm -f src/main/assets/db.db && sqlite3 -bail src/main/assets/db.db < src/main/db/db.sql
-- Times are epoch milliseconds of whole seconds (Europe/Stockholm, CET = UTC+1),
-- Mon 2 Dec 2013 09:00 = 1385971200000. Flag columns are INTEGER 0/1, rated holds the rating.
CREATE TABLE event (
	_id INTEGER PRIMARY KEY,
	type TEXT,
	title TEXT,
	location TEXT,
	time_text TEXT,
	hashtag TEXT,
	host TEXT,
	url TEXT,
	description TEXT,
	chair_name TEXT,
	location_id INTEGER,
	start_time INTEGER,
	end_time INTEGER,
	in_schedule INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE paper (
	_id INTEGER PRIMARY KEY,
	title TEXT,
	type TEXT,
	abstract TEXT,
	location TEXT,
	authors_names TEXT,
	event_title TEXT,
	host TEXT,
	event_id INTEGER,
	number_in_session INTEGER,
	start_time INTEGER,
	end_time INTEGER,
	winner INTEGER NOT NULL DEFAULT 0,
	nominee INTEGER NOT NULL DEFAULT 0,
	in_readlist INTEGER NOT NULL DEFAULT 0,
	in_schedule INTEGER NOT NULL DEFAULT 0,
	voted_for INTEGER NOT NULL DEFAULT 0,
	rated INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE person (
	_id INTEGER PRIMARY KEY,
	firstname TEXT,
	lastname TEXT,
	affiliation TEXT
);
CREATE TABLE author_papers (
	person_id INTEGER,
	paper_id INTEGER,
	number_in_paper INTEGER
);
-- type is chair, organizer or speaker
CREATE TABLE event_person (
	event_id INTEGER,
	person_id INTEGER,
	type TEXT
);
CREATE TABLE location (
	_id INTEGER PRIMARY KEY,
	name TEXT UNIQUE,
	pin_x_position REAL,
	pin_y_position REAL,
	floor INTEGER
);
-- filled by the app: one row per scheduled paper, paper_id NULL for a session without papers
CREATE TABLE schedule (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	event_id INTEGER,
	paper_id INTEGER,
	type TEXT,
	title TEXT,
	location TEXT,
	authors_names TEXT,
	number_in_session INTEGER,
	start_time INTEGER,
	end_time INTEGER,
	time_text TEXT,
	host TEXT,
	winner INTEGER NOT NULL DEFAULT 0,
	nominee INTEGER NOT NULL DEFAULT 0,
	alarm INTEGER NOT NULL DEFAULT 0
);
-- filled by the app: the papers a server token has voted for or rated
CREATE TABLE token (
	token TEXT,
	paper_id INTEGER,
	paper_type TEXT,
	UNIQUE (token, paper_id)
);
PRAGMA user_version = 1;

-- persons
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (1, 'Anna', 'Lindqvist', 'Host University');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (2, 'Ben', 'Okafor', 'Tech Lab');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (3, 'Carla', 'Mendes', 'Host University');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (4, 'David', 'Kim', 'Northfield Institute');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (5, 'Elena', 'Petrova', 'Tech Lab');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (6, 'Farid', 'Haddad', 'Host University');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (7, 'Grace', 'Whitfield', 'Coastal College');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (8, 'Hiro', 'Tanaka', 'Tech Lab');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (9, 'Ines', 'Moreau', 'Northfield Institute');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (10, 'Jonas', 'Berg', 'Host University');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (11, 'Kaisa', 'Virtanen', 'Coastal College');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (12, 'Luis', 'Ortega', 'Tech Lab');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (13, 'Maya', 'Cohen', 'Host University');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (14, 'Nils', 'Ekman', 'Northfield Institute');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (15, 'Olivia', 'Grant', 'Coastal College');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (16, 'Pavel', 'Novak', 'Tech Lab');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (17, 'Quinn', 'Harper', 'Host University');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (18, 'Rosa', 'Alves', 'Northfield Institute');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (19, 'Sami', 'Nieminen', 'Coastal College');
INSERT INTO person (_id, firstname, lastname, affiliation) VALUES (20, 'Tara', 'Singh', 'Tech Lab');
INSERT INTO location (_id, name, pin_x_position, pin_y_position, floor) VALUES (1, 'Aula', 0.3, 0.55, 0);
INSERT INTO location (_id, name, pin_x_position, pin_y_position, floor) VALUES (2, 'Room 101', 0.25, 0.35, 1);
INSERT INTO location (_id, name, pin_x_position, pin_y_position, floor) VALUES (3, 'Room 102', 0.7, 0.4, 1);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (1, 'Keynote', 'Opening keynote: Computing in everyday places', 'Aula', 'Mon 2 Dec, 09:00 - 10:00', '#mum13k1', 'UL', NULL, 'How phones, watches and public screens change the places we live and work in.', NULL, 1, 1385971200000, 1385974800000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (2, 'Paper session', 'Mobile interaction', 'Room 101', 'Mon 2 Dec, 10:30 - 12:00', '#mum13s1', 'UL', NULL, NULL, 'Ben Okafor', 2, 1385976600000, 1385982000000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (3, 'Paper session', 'Sensing and context', 'Room 102', 'Mon 2 Dec, 13:00 - 14:30', '#mum13s2', 'TL', NULL, NULL, 'Carla Mendes', 3, 1385985600000, 1385991000000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (4, 'Poster session', 'Posters', 'Aula', 'Mon 2 Dec, 15:00 - 17:00', '#mum13posters', 'UL', NULL, 'All posters are on display in the Aula for the whole session.', NULL, 1, 1385992800000, 1386000000000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (5, 'Keynote', 'Keynote: Designing for small screens', 'Aula', 'Tue 3 Dec, 09:00 - 10:00', '#mum13k2', 'TL', NULL, 'Lessons from ten years of building apps for ever smaller screens.', NULL, 1, 1386057600000, 1386061200000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (6, 'Paper session', 'Wearables', 'Room 101', 'Tue 3 Dec, 10:30 - 12:00', '#mum13s3', 'TL', NULL, NULL, 'Farid Haddad', 2, 1386063000000, 1386068400000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (7, 'Demo session', 'Demos', 'Room 102', 'Tue 3 Dec, 13:00 - 14:30', '#mum13demos', 'UL', NULL, 'Try the prototypes yourself and talk to their makers.', NULL, 3, 1386072000000, 1386077400000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (8, 'Panel', 'Panel: The future of mobile media', 'Room 101', 'Tue 3 Dec, 15:00 - 16:30', '#mum13panel', 'UL', NULL, 'Three researchers discuss where mobile media goes next.', NULL, 2, 1386079200000, 1386084600000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (9, 'Paper session', 'Social and mobile', 'Aula', 'Wed 4 Dec, 09:00 - 10:30', '#mum13s4', 'UL', NULL, NULL, 'Luis Ortega', 1, 1386144000000, 1386149400000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (10, 'Paper session', 'Privacy on the move', 'Room 102', 'Wed 4 Dec, 11:00 - 12:30', '#mum13s5', 'TL', NULL, NULL, 'Maya Cohen', 3, 1386151200000, 1386156600000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (11, 'Workshop', 'Workshop: Prototyping with phones', 'Room 101', 'Wed 4 Dec, 13:30 - 15:00', '#mum13ws', 'TL', 'http://localhost:8765/web/', 'A hands-on afternoon: bring a phone and a laptop.', NULL, 2, 1386160200000, 1386165600000);
INSERT INTO event (_id, type, title, location, time_text, hashtag, host, url, description, chair_name, location_id, start_time, end_time) VALUES (12, 'Closing', 'Closing and awards', 'Aula', 'Wed 4 Dec, 15:30 - 16:30', NULL, 'UL', NULL, 'Best paper, poster and demo awards, and a look at next year.', NULL, 1, 1386167400000, 1386171000000);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (1, 'One-handed text entry on large phones', 'Full paper', 'A keyboard that follows the thumb, tested with 24 people over two weeks.', 'Room 101', 'Maya Cohen, Olivia Grant', 'Mobile interaction', 'UL', 2, 1, 1385976600000, 1385977800000, 1, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (2, 'Tilt menus revisited', 'Full paper', 'Menus selected by tilting the phone, compared with touch menus while walking.', 'Room 101', 'Pavel Novak, David Kim', 'Mobile interaction', 'UL', 2, 2, 1385977800000, 1385979000000, 0, 1);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (3, 'Glanceable notifications for busy hands', 'Short paper', 'Notifications that can be read in one glance during manual work.', 'Room 101', 'Quinn Harper', 'Mobile interaction', 'UL', 2, 3, 1385979000000, 1385980200000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (4, 'Haptic cues in pocket navigation', 'Short paper', 'Vibration patterns that guide walkers without a look at the screen.', 'Room 101', 'Rosa Alves, Tara Singh', 'Mobile interaction', 'UL', 2, 4, 1385980200000, 1385981400000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (5, 'Inferring indoor places from Wi-Fi scans', 'Full paper', 'Rooms and corridors learned from the Wi-Fi scans phones make anyway.', 'Room 102', 'Hiro Tanaka, Sami Nieminen, Elena Petrova', 'Sensing and context', 'TL', 3, 1, 1385985600000, 1385986800000, 0, 1);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (6, 'Battery-aware activity sensing', 'Short paper', 'Activity recognition that lowers its sampling rate as the battery runs down.', 'Room 102', 'Tara Singh', 'Sensing and context', 'TL', 3, 2, 1385986800000, 1385988000000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (7, 'Context-aware reminders in the wild', 'Full paper', 'A month-long field study of reminders that fire at the right place.', 'Room 102', 'Ines Moreau, Kaisa Virtanen', 'Sensing and context', 'TL', 3, 3, 1385988000000, 1385989200000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (8, 'A bike-sharing companion app', 'Poster', 'Finds a free bike and a free dock on the same screen.', 'Aula', 'Nils Ekman', 'Posters', 'UL', 4, 1, 1385992800000, 1386000000000, 1, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (9, 'Crowd noise maps from phones', 'Poster', 'City noise levels measured by volunteers with their phones.', 'Aula', 'Sami Nieminen, Rosa Alves', 'Posters', 'UL', 4, 2, 1385992800000, 1386000000000, 0, 1);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (10, 'Sign language glossary on the go', 'Poster', 'A searchable video glossary for sign language learners.', 'Aula', 'Olivia Grant', 'Posters', 'UL', 4, 3, 1385992800000, 1386000000000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (11, 'Tangible tokens for museum visits', 'Poster', 'Wooden tokens that bookmark exhibits on the visitor''s phone.', 'Aula', 'Farid Haddad, Grace Whitfield', 'Posters', 'UL', 4, 4, 1385992800000, 1386000000000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (12, 'Phone cameras as colour meters', 'Poster', 'How well a phone camera measures colour under office light.', 'Aula', 'Pavel Novak', 'Posters', 'UL', 4, 5, 1385992800000, 1386000000000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (13, 'Smart watch input beyond the touch screen', 'Full paper', 'Input on the watch band and the bezel, compared with touch on the face.', 'Room 101', 'Ben Okafor, Hiro Tanaka', 'Wearables', 'TL', 6, 1, 1386063000000, 1386064200000, 1, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (14, 'Rings as always-available controllers', 'Full paper', 'A ring with a tiny touch pad controls the phone in the pocket.', 'Room 101', 'Luis Ortega, Tara Singh, David Kim', 'Wearables', 'TL', 6, 2, 1386064200000, 1386065400000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (15, 'Eyes-free fitness feedback', 'Short paper', 'Running pace told by sound and vibration instead of the screen.', 'Room 101', 'Kaisa Virtanen', 'Wearables', 'TL', 6, 3, 1386065400000, 1386066600000, 0, 1);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (16, 'Social acceptability of head-worn displays', 'Full paper', 'Where and when people accept others wearing a head-worn display.', 'Room 101', 'Grace Whitfield, Carla Mendes', 'Wearables', 'TL', 6, 4, 1386066600000, 1386067800000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (17, 'Live captions for lecture halls', 'Demo', 'Speech recognition shows the lecture as text on students'' phones.', 'Room 102', 'Quinn Harper, Maya Cohen', 'Demos', 'UL', 7, 1, 1386072000000, 1386077400000, 1, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (18, 'Pocket synthesizer', 'Demo', 'A music synthesizer played by shaking and tilting the phone.', 'Room 102', 'Farid Haddad', 'Demos', 'UL', 7, 2, 1386072000000, 1386077400000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (19, 'Shared photo wall for family tablets', 'Demo', 'Photos sent from phones appear on a tablet at the grandparents''.', 'Room 102', 'Ines Moreau, Nils Ekman', 'Demos', 'UL', 7, 3, 1386072000000, 1386077400000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (20, 'Augmented campus tour', 'Demo', 'Camera view of the campus with the history of each building.', 'Room 102', 'Sami Nieminen', 'Demos', 'UL', 7, 4, 1386072000000, 1386077400000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (21, 'Group planning with shared mobile lists', 'Full paper', 'How friends plan trips with one shared list on their phones.', 'Aula', 'Anna Lindqvist, Olivia Grant', 'Social and mobile', 'UL', 9, 1, 1386144000000, 1386145200000, 0, 1);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (22, 'Who replies first? Messaging rhythms of teenagers', 'Short paper', 'Reply times in 40 000 messages of 30 teenagers.', 'Aula', 'Rosa Alves', 'Social and mobile', 'UL', 9, 2, 1386145200000, 1386146400000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (23, 'Location sharing among close friends', 'Full paper', 'Why friends share, hide and fake their location.', 'Aula', 'Carla Mendes, Elena Petrova, Pavel Novak', 'Social and mobile', 'UL', 9, 3, 1386146400000, 1386147600000, 0, 0);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (24, 'What apps know about your commute', 'Full paper', 'Location data that common apps collect on the way to work.', 'Room 102', 'David Kim, Luis Ortega', 'Privacy on the move', 'TL', 10, 1, 1386151200000, 1386152400000, 0, 1);
INSERT INTO paper (_id, title, type, abstract, location, authors_names, event_title, host, event_id, number_in_session, start_time, end_time, winner, nominee) VALUES (25, 'Permission dialogs people read', 'Short paper', 'Which permission dialogs people read, and which they click away.', 'Room 102', 'Tara Singh, Ines Moreau', 'Privacy on the move', 'TL', 10, 2, 1386152400000, 1386153600000, 0, 0);

-- rooms: pin positions are fractions of the floor image, floor indexes config_floor_names

-- sessions

-- chairs, organizers and speakers
INSERT INTO event_person (event_id, person_id, type) VALUES (1, 1, 'speaker');
INSERT INTO event_person (event_id, person_id, type) VALUES (1, 10, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (2, 2, 'chair');
INSERT INTO event_person (event_id, person_id, type) VALUES (3, 3, 'chair');
INSERT INTO event_person (event_id, person_id, type) VALUES (4, 4, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (5, 5, 'speaker');
INSERT INTO event_person (event_id, person_id, type) VALUES (5, 10, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (6, 6, 'chair');
INSERT INTO event_person (event_id, person_id, type) VALUES (7, 7, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (8, 10, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (8, 8, 'speaker');
INSERT INTO event_person (event_id, person_id, type) VALUES (8, 9, 'speaker');
INSERT INTO event_person (event_id, person_id, type) VALUES (8, 11, 'speaker');
INSERT INTO event_person (event_id, person_id, type) VALUES (9, 12, 'chair');
INSERT INTO event_person (event_id, person_id, type) VALUES (10, 13, 'chair');
INSERT INTO event_person (event_id, person_id, type) VALUES (11, 14, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (12, 10, 'organizer');
INSERT INTO event_person (event_id, person_id, type) VALUES (12, 1, 'speaker');

-- papers

-- authors in paper order
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (13, 1, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (15, 1, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (16, 2, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (4, 2, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (17, 3, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (18, 4, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (20, 4, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (8, 5, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (19, 5, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (5, 5, 3);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (20, 6, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (9, 7, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (11, 7, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (14, 8, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (19, 9, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (18, 9, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (15, 10, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (6, 11, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (7, 11, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (16, 12, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (2, 13, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (8, 13, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (12, 14, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (20, 14, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (4, 14, 3);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (11, 15, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (7, 16, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (3, 16, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (17, 17, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (13, 17, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (6, 18, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (9, 19, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (14, 19, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (19, 20, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (1, 21, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (15, 21, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (18, 22, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (3, 23, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (5, 23, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (16, 23, 3);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (4, 24, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (12, 24, 2);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (20, 25, 1);
INSERT INTO author_papers (person_id, paper_id, number_in_paper) VALUES (9, 25, 2);
