SELECT `id`, `name` FROM `my_table` WHERE `age` > 18
