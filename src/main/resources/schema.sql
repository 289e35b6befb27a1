-- Back end schema: the databases ai, aipool, aitmp, aiaux, the user ai and the seed rows the jobs need.
-- Load as root: mariadb -uroot < src/main/resources/schema.sql
-- The server needs innodb_ft_min_token_size=1 and innodb_ft_enable_stopword=OFF.

DROP DATABASE IF EXISTS ai;
DROP DATABASE IF EXISTS aipool;
DROP DATABASE IF EXISTS aitmp;
DROP DATABASE IF EXISTS aiaux;
CREATE DATABASE ai CHARACTER SET utf8mb4;
CREATE DATABASE aipool CHARACTER SET utf8mb4;
CREATE DATABASE aitmp CHARACTER SET utf8mb4;
CREATE DATABASE aiaux CHARACTER SET utf8mb4;

-- the server skips name resolution: localhost reaches it as 127.0.0.1 or ::1 over TCP
CREATE USER IF NOT EXISTS 'ai'@'localhost' IDENTIFIED BY 'ai';
GRANT ALL PRIVILEGES ON ai.* TO 'ai'@'localhost';
GRANT ALL PRIVILEGES ON aipool.* TO 'ai'@'localhost';
GRANT ALL PRIVILEGES ON aitmp.* TO 'ai'@'localhost';
GRANT ALL PRIVILEGES ON aiaux.* TO 'ai'@'localhost';
CREATE USER IF NOT EXISTS 'ai'@'127.0.0.1' IDENTIFIED BY 'ai';
GRANT ALL PRIVILEGES ON ai.* TO 'ai'@'127.0.0.1';
GRANT ALL PRIVILEGES ON aipool.* TO 'ai'@'127.0.0.1';
GRANT ALL PRIVILEGES ON aitmp.* TO 'ai'@'127.0.0.1';
GRANT ALL PRIVILEGES ON aiaux.* TO 'ai'@'127.0.0.1';
CREATE USER IF NOT EXISTS 'ai'@'::1' IDENTIFIED BY 'ai';
GRANT ALL PRIVILEGES ON ai.* TO 'ai'@'::1';
GRANT ALL PRIVILEGES ON aipool.* TO 'ai'@'::1';
GRANT ALL PRIVILEGES ON aitmp.* TO 'ai'@'::1';
GRANT ALL PRIVILEGES ON aiaux.* TO 'ai'@'::1';

-- ---------------------------------------------------------------- aipool: text pools
USE aipool;

CREATE TABLE ai_pool_article (
  tid INT AUTO_INCREMENT PRIMARY KEY,
  article TEXT NOT NULL,
  source VARCHAR(255) NOT NULL DEFAULT '',
  processed INT NOT NULL DEFAULT 0,
  substitutable DOUBLE NOT NULL DEFAULT 0,
  priority INT NOT NULL DEFAULT 0,
  KEY (processed),
  FULLTEXT (article)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_pool_sentence (
  tid INT AUTO_INCREMENT PRIMARY KEY,
  sentence VARCHAR(2048) NOT NULL,
  dimension INT NOT NULL DEFAULT 0,
  processed INT NOT NULL DEFAULT 0,
  priority INT NOT NULL DEFAULT 0,
  KEY (sentence(255)),
  KEY (processed)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_pool_keyword LIKE ai_pool_sentence;

-- ---------------------------------------------------------------- aitmp: frequency, node-set and threshold tables
USE aitmp;

CREATE TABLE ai_temp_frequency_sentence (
  kid BIGINT AUTO_INCREMENT PRIMARY KEY,
  frequency DOUBLE NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_temp_frequency_phrase LIKE ai_temp_frequency_sentence;
CREATE TABLE ai_temp_frequency_struct LIKE ai_temp_frequency_sentence;

CREATE TABLE ai_temp_freq_shortindex_sentence (
  shingle VARCHAR(255) NOT NULL,
  kid BIGINT NOT NULL,
  UNIQUE KEY (shingle),
  KEY (kid),
  FULLTEXT (shingle)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_temp_freq_shortindex_phrase LIKE ai_temp_freq_shortindex_sentence;
CREATE TABLE ai_temp_freq_shortindex_struct LIKE ai_temp_freq_shortindex_sentence;

CREATE TABLE ai_temp_freq_longindex_sentence (
  shingle TEXT NOT NULL,
  kid BIGINT NOT NULL,
  UNIQUE KEY (shingle),
  KEY (kid),
  FULLTEXT (shingle)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_temp_freq_longindex_phrase LIKE ai_temp_freq_longindex_sentence;
CREATE TABLE ai_temp_freq_longindex_struct LIKE ai_temp_freq_longindex_sentence;

CREATE TABLE ai_temp_frequency_nodeset (
  nodes VARCHAR(1024) CHARACTER SET ascii NOT NULL PRIMARY KEY,
  dimension INT NOT NULL,
  frequency DOUBLE NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_temp_frequency_nodeset_overflow (
  nodes MEDIUMTEXT CHARACTER SET ascii NOT NULL,
  dimension INT NOT NULL,
  frequency DOUBLE NOT NULL DEFAULT 0,
  UNIQUE KEY (nodes)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_zindex_word_threshold (
  did INT NOT NULL PRIMARY KEY,
  count INT NOT NULL DEFAULT 0,
  sum_word DOUBLE NOT NULL DEFAULT 0,
  sum_diff_squared DOUBLE NOT NULL DEFAULT 0,
  sum_total DOUBLE NOT NULL DEFAULT 0,
  last_did INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_zindex_atoms_diff (
  complex_did INT NOT NULL,
  atom_did INT NOT NULL,
  diff DOUBLE NOT NULL DEFAULT 0,
  mean DOUBLE NOT NULL DEFAULT 0,
  increment DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (complex_did, atom_did),
  KEY (atom_did)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- aiaux: word -> structure frequencies
USE aiaux;

CREATE TABLE ai_temp_frequency_words (
  words VARCHAR(1000) NOT NULL,
  kid INT NOT NULL,
  freq DOUBLE NOT NULL DEFAULT 0,
  UNIQUE KEY (words, kid),
  KEY (kid),
  FULLTEXT (words)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_temp_frequency_words_overflow (
  words MEDIUMTEXT NOT NULL,
  kid INT NOT NULL,
  freq DOUBLE NOT NULL DEFAULT 0,
  UNIQUE KEY (words, kid),
  KEY (kid),
  FULLTEXT (words)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- ai: the graph, its indexes and dictionaries
USE ai;

CREATE TABLE ai_temp_objects (
  tid INT AUTO_INCREMENT PRIMARY KEY,
  rep_object VARCHAR(2048) NOT NULL,
  description VARCHAR(2048),
  count INT NOT NULL DEFAULT 0,
  KEY (rep_object(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- universal ids: nodes, edges and words share one id space
CREATE TABLE ai_unindex_node (
  nid INT NOT NULL PRIMARY KEY,
  sub_node_table_index INT NOT NULL,
  sub_aspect_table_joins VARCHAR(1024) NOT NULL DEFAULT '0',
  sub_id_in_table INT NOT NULL,
  comments VARCHAR(1024),
  KEY (sub_node_table_index, sub_id_in_table),
  KEY (comments(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_unindex_edge (
  eid INT NOT NULL PRIMARY KEY,
  sub_aspect_table_index INT NOT NULL,
  sub_id_in_table INT NOT NULL,
  comments VARCHAR(1024),
  KEY (sub_aspect_table_index, sub_id_in_table)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_unindex_dict (
  did INT NOT NULL PRIMARY KEY,
  sub_dict_table_index INT NOT NULL,
  sub_id_in_table INT NOT NULL,
  plain_text VARCHAR(1024),
  type INT NOT NULL DEFAULT 0,
  comments VARCHAR(1024),
  KEY (sub_dict_table_index, sub_id_in_table),
  KEY (plain_text(255)),
  FULLTEXT (plain_text)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_unindex_hash (
  uid INT NOT NULL PRIMARY KEY,
  short_joins TEXT,
  long_joins TEXT,
  brief_joins TEXT,
  FULLTEXT (short_joins),
  FULLTEXT (long_joins),
  FULLTEXT (brief_joins)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- sub indexes: the tables behind the universal ids
CREATE TABLE ai_subindex_node (
  sub_id INT NOT NULL PRIMARY KEY,
  alias VARCHAR(255) NOT NULL UNIQUE,
  sub_table_name VARCHAR(255) NOT NULL UNIQUE,
  dimension INT NOT NULL DEFAULT 0,
  attr_group_id INT NOT NULL,
  class VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_subindex_aspect (
  sub_id INT AUTO_INCREMENT PRIMARY KEY,
  alias VARCHAR(255),
  sub_table_name VARCHAR(255) NOT NULL,
  class VARCHAR(255),
  relation_id INT NOT NULL DEFAULT 0,
  pos_group_id INT NOT NULL DEFAULT 0,
  dimension INT NOT NULL DEFAULT 2
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_subindex_hash (
  hash_id INT NOT NULL PRIMARY KEY,
  sub_id INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_subindex_category (
  cid INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  cat_group_id INT NOT NULL,
  dimension INT NOT NULL DEFAULT 0,
  `desc` VARCHAR(1024),
  class VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_subindex_dict (
  sub_id INT NOT NULL PRIMARY KEY,
  alias VARCHAR(255) NOT NULL UNIQUE,
  sub_table_name VARCHAR(255) NOT NULL,
  dimension INT NOT NULL DEFAULT 1,
  dict_group_id INT NOT NULL DEFAULT 0,
  class VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- meta data: attributes of node tables, relations of aspects
CREATE TABLE ai_meta_attribute (
  attr_id INT AUTO_INCREMENT PRIMARY KEY,
  attribute_name VARCHAR(255) NOT NULL,
  attribute_desc VARCHAR(1024),
  attribute_chinese VARCHAR(255),
  attribute_type VARCHAR(32) NOT NULL,
  attribute_length INT NOT NULL,
  attribute_regex VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_meta_relation (
  rel_id INT AUTO_INCREMENT PRIMARY KEY,
  relation_name VARCHAR(255) NOT NULL,
  relation_desc VARCHAR(1024),
  relation_chinese VARCHAR(255),
  uni_direction INT NOT NULL DEFAULT 1,
  relation_regex VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- bitmaps: attribute groups, hybrid groups, sets, categories, word relations
CREATE TABLE ai_bitmap_attribute (
  map_id INT AUTO_INCREMENT PRIMARY KEY,
  gid INT NOT NULL,
  attr_id INT NOT NULL,
  seq_index INT NOT NULL,
  KEY (gid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_bitmap_group (
  map_id INT AUTO_INCREMENT PRIMARY KEY,
  gid INT NOT NULL,
  uid INT NOT NULL,
  dimension INT NOT NULL DEFAULT 0,
  seq_index INT NOT NULL DEFAULT 0,
  KEY (gid),
  KEY (uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_bitmap_set (
  map_id INT AUTO_INCREMENT PRIMARY KEY,
  sid INT NOT NULL,
  uid INT NOT NULL,
  dimension INT NOT NULL DEFAULT 0,
  seq_index INT NOT NULL DEFAULT 0,
  KEY (sid),
  KEY (uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_bitmap_category (
  map_id INT AUTO_INCREMENT PRIMARY KEY,
  sub_id INT NOT NULL,
  gid INT NOT NULL,
  dimension INT NOT NULL DEFAULT 0,
  seq_index INT NOT NULL DEFAULT 0,
  KEY (gid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- kind: stopping, ignoring or wildcard; wset groups the wildcards
CREATE TABLE ai_bitmap_relation (
  kid INT NOT NULL,
  wset INT NOT NULL DEFAULT 0,
  kind VARCHAR(16) NOT NULL,
  PRIMARY KEY (kid, kind)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- node <-> word indexes
CREATE TABLE ai_zindex_user (
  nid INT NOT NULL,
  did INT NOT NULL,
  PRIMARY KEY (nid, did),
  KEY (did)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_zindex_dict LIKE ai_zindex_user;

-- dictionaries
CREATE TABLE ai_dict_chinese (
  id INT AUTO_INCREMENT PRIMARY KEY,
  word VARCHAR(255) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE ai_dict_english LIKE ai_dict_chinese;

CREATE TABLE ai_dict_segment_chinese (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE ai_dict_segment_english LIKE ai_dict_segment_chinese;
CREATE TABLE ai_dict_user_chinese LIKE ai_dict_segment_chinese;
CREATE TABLE ai_dict_user_english LIKE ai_dict_segment_chinese;

CREATE TABLE ai_dict_struct (
  id INT AUTO_INCREMENT PRIMARY KEY,
  struct_encoding VARCHAR(2048) NOT NULL,
  node_encoding TEXT,
  edge_encoding TEXT,
  full_text TEXT,
  bracket_id INT NOT NULL DEFAULT 0,
  symbol VARCHAR(255),
  FULLTEXT (struct_encoding),
  FULLTEXT (node_encoding),
  FULLTEXT (edge_encoding),
  FULLTEXT (full_text)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO ai_subindex_dict (sub_id, alias, sub_table_name, dimension, dict_group_id, class) VALUES
  (1, 'Chinese', 'ai_dict_chinese', 1, 1, 'java.lang.String'),
  (2, 'English', 'ai_dict_english', 1, 1, 'java.lang.String'),
  (3, 'SegmentCh', 'ai_dict_segment_chinese', 1, 2, 'java.lang.String'),
  (4, 'SegmentEn', 'ai_dict_segment_english', 1, 2, 'java.lang.String'),
  (5, 'UserCh', 'ai_dict_user_chinese', 1, 3, 'java.lang.String'),
  (6, 'UserEn', 'ai_dict_user_english', 1, 3, 'java.lang.String'),
  (7, 'struct', 'ai_dict_struct', 1, 4, 'ai.index.unindex.impl.StructureDictEntry');

-- attributes (1 = name and 2 = desc are assumed by NodeRepository) and the groups node tables are built from
INSERT INTO ai_meta_attribute (attr_id, attribute_name, attribute_desc, attribute_chinese, attribute_type, attribute_length) VALUES
  (1, 'name', 'name', '名称', 'varchar', 255),
  (2, 'desc', 'description', '描述', 'varchar', 2048),
  (3, 'node_id', 'id in the node table', '编号', 'int', 11),
  (4, 'keyword_group_id', 'keyword group', '关键词组', 'int', 11),
  (5, 'gid', 'group of a hybrid', '组号', 'int', 11),
  (6, 'comments', 'comments', '注释', 'text', 65535),
  (7, 'sid', 'set id', '集合号', 'int', 11),
  (8, 'value', 'value of a measure', '值', 'varchar', 255),
  (9, 'measure', 'unit of a measure', '单位', 'varchar', 255),
  (10, 'symbol', 'symbol of a comparison', '符号', 'varchar', 32);

-- gid 1: node, 2: hybrid, 3: set, 4: measure node, 5: comparison set
INSERT INTO ai_bitmap_attribute (gid, attr_id, seq_index) VALUES
  (1, 3, 1), (1, 1, 2), (1, 2, 3), (1, 4, 4),
  (2, 3, 1), (2, 1, 2), (2, 2, 3), (2, 5, 4), (2, 4, 5), (2, 6, 6),
  (3, 3, 1), (3, 1, 2), (3, 2, 3), (3, 7, 4), (3, 4, 5),
  (4, 3, 1), (4, 1, 2), (4, 2, 3), (4, 8, 4), (4, 9, 5), (4, 4, 6),
  (5, 3, 1), (5, 1, 2), (5, 2, 3), (5, 10, 4), (5, 7, 5), (5, 4, 6);

INSERT INTO ai_meta_relation (rel_id, relation_name, relation_desc, relation_chinese, uni_direction) VALUES
  (1, 'cause_symptom', 'a cause and its symptom', '因果', 1),
  (2, 'action_target', 'an action and its target', '动宾', 1),
  (3, 'assembly_part', 'an assembly and its part', '整体部分', 1),
  (4, 'comparison', 'two compared things', '比较', 0),
  (5, 'totality_subtype', 'a totality and its subtype', '总分', 1),
  (6, 'command_line', 'a command and its argument', '命令行', 1);

-- the typed node classes with fixed tables (Command, Target, Measure, Action, Argument, Status, Compare,
-- Operation), built as NodeRepository.createNodeTable builds them from the attribute groups above
CREATE TABLE ai_node_command (
  node_id INT(11) AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  `desc` VARCHAR(2048),
  keyword_group_id INT(11)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_node_target LIKE ai_node_command;
CREATE TABLE ai_node_action LIKE ai_node_command;
CREATE TABLE ai_node_argument LIKE ai_node_command;

CREATE TABLE ai_node_measure (
  node_id INT(11) AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  `desc` VARCHAR(2048),
  value VARCHAR(255),
  measure VARCHAR(255),
  keyword_group_id INT(11)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_set_status (
  node_id INT(11) AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  `desc` VARCHAR(2048),
  sid INT(11),
  keyword_group_id INT(11)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_set_compare (
  node_id INT(11) AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  `desc` VARCHAR(2048),
  symbol VARCHAR(32),
  sid INT(11),
  keyword_group_id INT(11)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_node_message LIKE ai_node_command;

CREATE TABLE ai_hybrid_operation (
  node_id INT(11) AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  `desc` VARCHAR(2048),
  gid INT(11),
  keyword_group_id INT(11),
  comments TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO ai_subindex_node (sub_id, alias, sub_table_name, dimension, attr_group_id, class) VALUES
  (1, 'command', 'ai_node_command', 1, 1, 'ai.vertex.node.impl.Command'),
  (2, 'target', 'ai_node_target', 1, 1, 'ai.vertex.node.impl.Target'),
  (3, 'measure', 'ai_node_measure', 1, 4, 'ai.vertex.node.impl.Measure'),
  (4, 'action', 'ai_node_action', 1, 1, 'ai.vertex.node.impl.Action'),
  (5, 'argument', 'ai_node_argument', 1, 1, 'ai.vertex.node.impl.Argument'),
  (6, 'status', 'ai_set_status', 1, 3, 'ai.vertex.set.impl.Status'),
  (7, 'compare', 'ai_set_compare', 1, 5, 'ai.vertex.set.impl.Compare'),
  (8, 'operation', 'ai_hybrid_operation', 1, 2, 'ai.vertex.hybrid.impl.Operation'),
  (9, 'message', 'ai_node_message', 1, 1, 'ai.vertex.node.impl.Message');

-- the aspect classes with fixed tables and sub indexes (AssemblyPart 3, TargetContent 6, MutualAction 7,
-- CommandLine 12, TotalitySubtype 53), built as SubAspect.createAspect builds them, each with its hash bit
CREATE TABLE ai_aspect_assembly_part (
  edge_id INT(10) AUTO_INCREMENT PRIMARY KEY,
  direction VARCHAR(10) NULL,
  parent_uid INT(10) NOT NULL,
  parent_attribute INT(10) DEFAULT 0 NULL,
  parent_weight INT(10) DEFAULT 0 NULL,
  child_uid INT(10) NOT NULL,
  child_attribute INT(10) DEFAULT 0 NULL,
  child_weight INT(10) DEFAULT 0 NULL,
  comments VARCHAR(200) NULL,
  `desc` VARCHAR(5000) NULL,
  CONSTRAINT fk_c_idx_assembly_part FOREIGN KEY (child_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE,
  CONSTRAINT fk_p_idx_assembly_part FOREIGN KEY (parent_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_aspect_target_content (
  edge_id INT(10) AUTO_INCREMENT PRIMARY KEY,
  direction VARCHAR(10) NULL,
  parent_uid INT(10) NOT NULL,
  parent_attribute INT(10) DEFAULT 0 NULL,
  parent_weight INT(10) DEFAULT 0 NULL,
  child_uid INT(10) NOT NULL,
  child_attribute INT(10) DEFAULT 0 NULL,
  child_weight INT(10) DEFAULT 0 NULL,
  comments VARCHAR(200) NULL,
  `desc` VARCHAR(5000) NULL,
  CONSTRAINT fk_c_idx_target_content FOREIGN KEY (child_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE,
  CONSTRAINT fk_p_idx_target_content FOREIGN KEY (parent_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_aspect_mutual_action (
  edge_id INT(10) AUTO_INCREMENT PRIMARY KEY,
  direction VARCHAR(10) NULL,
  parent_uid INT(10) NOT NULL,
  parent_attribute INT(10) DEFAULT 0 NULL,
  parent_weight INT(10) DEFAULT 0 NULL,
  child_uid INT(10) NOT NULL,
  child_attribute INT(10) DEFAULT 0 NULL,
  child_weight INT(10) DEFAULT 0 NULL,
  comments VARCHAR(200) NULL,
  `desc` VARCHAR(5000) NULL,
  CONSTRAINT fk_c_idx_mutual_action FOREIGN KEY (child_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE,
  CONSTRAINT fk_p_idx_mutual_action FOREIGN KEY (parent_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_aspect_command_line (
  edge_id INT(10) AUTO_INCREMENT PRIMARY KEY,
  direction VARCHAR(10) NULL,
  parent_uid INT(10) NOT NULL,
  parent_attribute INT(10) DEFAULT 0 NULL,
  parent_weight INT(10) DEFAULT 0 NULL,
  child_uid INT(10) NOT NULL,
  child_attribute INT(10) DEFAULT 0 NULL,
  child_weight INT(10) DEFAULT 0 NULL,
  comments VARCHAR(200) NULL,
  `desc` VARCHAR(5000) NULL,
  CONSTRAINT fk_c_idx_command_line FOREIGN KEY (child_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE,
  CONSTRAINT fk_p_idx_command_line FOREIGN KEY (parent_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE ai_aspect_totality_subtype (
  edge_id INT(10) AUTO_INCREMENT PRIMARY KEY,
  direction VARCHAR(10) NULL,
  parent_uid INT(10) NOT NULL,
  parent_attribute INT(10) DEFAULT 0 NULL,
  parent_weight INT(10) DEFAULT 0 NULL,
  child_uid INT(10) NOT NULL,
  child_attribute INT(10) DEFAULT 0 NULL,
  child_weight INT(10) DEFAULT 0 NULL,
  comments VARCHAR(200) NULL,
  `desc` VARCHAR(5000) NULL,
  CONSTRAINT fk_c_idx_totality_subtype FOREIGN KEY (child_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE,
  CONSTRAINT fk_p_idx_totality_subtype FOREIGN KEY (parent_uid) REFERENCES ai_unindex_node (nid) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
INSERT INTO ai_subindex_aspect (sub_id, alias, sub_table_name, class, relation_id, pos_group_id, dimension) VALUES
  (3, 'assembly_part', 'ai_aspect_assembly_part', 'ai.aspect.impl.AssemblyPart', 3, 0, 2),
  (6, 'target_content', 'ai_aspect_target_content', 'ai.aspect.impl.TargetContent', 2, 0, 2),
  (7, 'mutual_action', 'ai_aspect_mutual_action', 'ai.aspect.impl.MutualAction', 4, 0, 2),
  (12, 'command_line', 'ai_aspect_command_line', 'ai.aspect.impl.CommandLine', 6, 0, 2),
  (53, 'totality_subtype', 'ai_aspect_totality_subtype', 'ai.aspect.impl.TotalitySubtype', 5, 0, 2);
INSERT INTO ai_subindex_hash (hash_id, sub_id) VALUES
  (1, 3),
  (2, 6),
  (3, 7),
  (4, 12),
  (5, 53);
