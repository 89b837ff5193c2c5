UPDATE event SET location = 'Room 102', location_id = 3, time_text = 'Wed 4 Dec, 13:30 - 15:00 (moved to Room 102)' WHERE _id = 11;
UPDATE schedule SET location = 'Room 102', time_text = 'Wed 4 Dec, 13:30 - 15:00 (moved to Room 102)' WHERE event_id = 11;
